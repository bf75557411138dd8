// Stand-in for the game's ClientTooltipComponent: a drawn part of an item tooltip.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface ClientTooltipComponent {
    /** The game maps its own tooltip data to drawn parts; data of a mod has none. */
    static ClientTooltipComponent create(TooltipComponent component) {
        throw new IllegalArgumentException("Unknown TooltipComponent");
    }

    int getHeight(Font font);

    int getWidth(Font font);

    default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {
    }
}
