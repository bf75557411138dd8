// Stand-in for the game's TooltipComponent: extra data drawn in an item's tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
