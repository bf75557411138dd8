// Stand-in for Fabric API's ScreenMouseEvents: per screen, a listener may stop a click from reaching it.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Only the allow-click event is here, kept per screen in a weak map; Fabric has more mouse events
 * and stores them on each screen.
 */
public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();

    static synchronized void reset(Screen screen) {
        ALLOW_MOUSE_CLICK.remove(screen);
    }

    public static synchronized Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, s -> Event.create(listeners -> (shown, click) -> {
            for (AllowMouseClick listener : listeners) {
                if (!listener.allowMouseClick(shown, click)) {
                    return false;
                }
            }
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent click);
    }
}
