// Stand-in for Forge's EventBus: register an object's @SubscribeEvent methods, post an event to those whose
// parameter type it is.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

    public void register(Object target) {
        for (Method m : target.getClass().getMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Object[] {target, m});
            }
        }
    }

    public boolean post(Event event) {
        for (Object[] h : handlers) {
            Method m = (Method) h[1];
            if (m.getParameterTypes()[0].isInstance(event)) {
                try {
                    m.invoke(h[0], event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        }
        return false;
    }
}
