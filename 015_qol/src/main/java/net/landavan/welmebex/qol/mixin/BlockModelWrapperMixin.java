/*
 * Forces the enchantment glint on an item model when Shine asks for it, given the display context
 * and owner that update was called with. Vanilla's foil result is kept, so Shine can add a glint
 * but never remove one.
 */
package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.landavan.welmebex.qol.modules.Shine;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Shine: the glint on the items the local player holds. */
@Mixin(targets = "net.minecraft.client.renderer.item.BlockModelWrapper")
public abstract class BlockModelWrapperMixin {

    @ModifyExpressionValue(method = "update", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;hasFoil()Z"))
    private boolean welmebexQol$heldGlint(boolean foil, @Local(argsOnly = true) ItemDisplayContext context,
                                          @Local(argsOnly = true) ItemOwner owner) {
        // Shine is not consulted when the stack already has foil.
        return foil || Shine.heldGlint(context, owner);
    }
}
