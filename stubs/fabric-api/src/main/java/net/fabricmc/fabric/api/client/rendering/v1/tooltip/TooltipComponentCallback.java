// Stand-in for Fabric API's TooltipComponentCallback: turns a mod's tooltip data into the part that draws it; the
// first listener that answers wins.
package net.fabricmc.fabric.api.client.rendering.v1.tooltip;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

@FunctionalInterface
public interface TooltipComponentCallback {
    Event<TooltipComponentCallback> EVENT = Event.create(listeners -> data -> {
        for (TooltipComponentCallback listener : listeners) {
            ClientTooltipComponent component = listener.getComponent(data);
            if (component != null) {
                return component;
            }
        }
        return null;
    });

    ClientTooltipComponent getComponent(TooltipComponent data);
}
