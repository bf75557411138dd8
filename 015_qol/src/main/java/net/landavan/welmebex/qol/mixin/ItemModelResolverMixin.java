/*
 * After vanilla resolves an item model for a living entity, stores a shield glow fraction from
 * Shield Status on the output render state. The value is written on every call, so a glow from an
 * earlier use of the same state is always overwritten.
 */
package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.ShieldGlow;
import net.landavan.welmebex.qol.modules.ShieldStatus;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Writes each held item's shield glow into its render state, from Shield Status. */
@Mixin(ItemModelResolver.class)
public abstract class ItemModelResolverMixin {

    /**
     * TAIL writes the glow after vanilla has filled the render state, for every stack this path
     * resolves.
     */
    @Inject(method = "updateForLiving", at = @At("TAIL"))
    private void welmebexQol$shieldGlow(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context,
                                        LivingEntity entity, CallbackInfo ci) {
        // A null ShieldStatus writes 0f. The cast requires the render state to implement
        // ShieldGlow at runtime, or it throws ClassCastException.
        ShieldStatus status = ShieldStatus.get();
        ((ShieldGlow) output).welmebexQol$setShieldGlow(status == null ? 0f : status.fraction(entity, stack));
    }
}
