// Stand-in for Fabric API's LevelRenderEvents: called while the world's draw requests are collected.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = Event.create(listeners -> context -> {
        for (CollectSubmits listener : listeners) {
            listener.collectSubmits(context);
        }
    });

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
