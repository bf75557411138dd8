/*
 * Hooks ItemStack's tooltip building for Shulker Tooltip. The module's grid replaces the tooltip
 * image when it has one, and getTooltipLines is bracketed by start and end calls. The start call
 * carries the stack, which tells the module whose lines are being built while other hooks, such as
 * the contents-list one, run in between.
 */
package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.List;
import java.util.Optional;

import net.landavan.welmebex.qol.modules.ShulkerTooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shulker Tooltip: the box's grid as its tooltip image, and markers around the building of its text lines. */
@Mixin(ItemStack.class)
public abstract class ItemStackMixin {

    @ModifyReturnValue(method = "getTooltipImage", at = @At("RETURN"))
    private Optional<TooltipComponent> welmebexQol$shulkerGrid(Optional<TooltipComponent> original) {
        // An empty result from imageFor means the module has no grid for this stack.
        Optional<TooltipComponent> grid = ShulkerTooltip.imageFor((ItemStack) (Object) this);
        // When no grid is returned, vanilla's image, possibly empty, is kept.
        return grid.isPresent() ? grid : original;
    }

    /**
     * HEAD runs before any line is added.
     */
    @Inject(method = "getTooltipLines", at = @At("HEAD"))
    private void welmebexQol$linesStart(CallbackInfoReturnable<List<Component>> cir) {
        ShulkerTooltip.linesStart((ItemStack) (Object) this);
    }

    /**
     * RETURN fires at each normal return of getTooltipLines, and an exception thrown inside skips
     * linesEnd.
     */
    @Inject(method = "getTooltipLines", at = @At("RETURN"))
    private void welmebexQol$linesEnd(CallbackInfoReturnable<List<Component>> cir) {
        ShulkerTooltip.linesEnd();
    }
}
