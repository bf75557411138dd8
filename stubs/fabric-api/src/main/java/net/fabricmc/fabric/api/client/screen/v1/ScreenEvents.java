// Stand-in for Fabric API's ScreenEvents: after a screen is laid out, and per screen after it is drawn or ticked
// (a screen's own events start afresh at each init, as the game's Screen hooks let it).
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import java.util.Map;
import java.util.WeakHashMap;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = Event.create(listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) {
            listener.afterInit(client, screen, width, height);
        }
    });
    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();
    private static final Map<Screen, Event<AfterTick>> AFTER_TICK = new WeakHashMap<>();

    static {
        // Fabric fires its public BEFORE_INIT event after this reset, but this stub keeps only the
        // reset and has no BEFORE_INIT event to register on.
        Screen.beforeInit = screen -> {
            synchronized (ScreenEvents.class) {
                AFTER_EXTRACT.remove(screen);
                AFTER_TICK.remove(screen);
            }
            ScreenMouseEvents.reset(screen);
        };
        Screen.afterInit = screen -> AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), screen, screen.width, screen.height);
    }

    private ScreenEvents() {
    }

    public static synchronized Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> Event.create(listeners -> (shown, graphics, mouseX, mouseY, delta) -> {
            for (AfterExtract listener : listeners) {
                listener.afterExtract(shown, graphics, mouseX, mouseY, delta);
            }
        }));
    }

    public static synchronized Event<AfterTick> afterTick(Screen screen) {
        return AFTER_TICK.computeIfAbsent(screen, s -> Event.create(listeners -> shown -> {
            for (AfterTick listener : listeners) {
                listener.afterTick(shown);
            }
        }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterTick {
        void afterTick(Screen screen);
    }
}
