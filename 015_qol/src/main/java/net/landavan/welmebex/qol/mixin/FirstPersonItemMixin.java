/*
 * Wraps the first-person call that submits the held item so the hand's shield glow fraction is
 * published in ShieldGlow.HAND for exactly that one submit, and so the item is lowered and shrunk
 * whenever SmallShield gives a scale below one. The fraction comes from ShieldStatus and falls
 * back to zero when there is no status or the lookup throws. The fraction is reset to zero
 * afterwards, so shields drawn later in the frame never inherit the hand's glow.
 */
package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.landavan.welmebex.qol.modules.ShieldGlow;
import net.landavan.welmebex.qol.modules.ShieldStatus;
import net.landavan.welmebex.qol.modules.SmallShield;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** First-person held-item scale for Small Shield, plus the hand's shield glow fraction. */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class FirstPersonItemMixin {

    @WrapOperation(method = "submitArmWithItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V"))
    private void welmebexQol$smallShield(ItemStackRenderState state, PoseStack pose, SubmitNodeCollector collector,
                                         int light, int overlay, int seed, Operation<Void> original,
                                         @Local(argsOnly = true) ItemStack stack) {
        ShieldStatus status = ShieldStatus.get();
        try {
            // A missing status means no glow; any RuntimeException from fraction is also treated
            // as zero rather than breaking the hand render.
            ShieldGlow.HAND[0] = status == null ? 0f : status.fraction(Minecraft.getInstance().player, stack);
        } catch (RuntimeException ex) {
            ShieldGlow.HAND[0] = 0f;
        }
        try {
            // The finally reset runs even if the submit throws, so a stale hand fraction cannot
            // leak into the next shield render.
            welmebexQol$submit(state, pose, collector, light, overlay, seed, original, stack);
        } finally {
            ShieldGlow.HAND[0] = 0f;
        }
    }

    @Unique
    private static void welmebexQol$submit(ItemStackRenderState state, PoseStack pose, SubmitNodeCollector collector,
                                           int light, int overlay, int seed, Operation<Void> original, ItemStack stack) {
        float scale = SmallShield.scaleFor(stack);
        // At full scale or above, the call passes through untouched with no push or pop.
        if (scale >= 1f) {
            original.call(state, pose, collector, light, overlay, seed);
            return;
        }
        pose.pushPose();
        // The translate comes before the scale, so the lowering distance is not itself shrunk; the
        // item is then scaled about the lowered origin.
        pose.translate(0.0f, -SmallShield.lower(), 0.0f);
        pose.scale(scale, scale, scale);
        try {
            original.call(state, pose, collector, light, overlay, seed);
        } finally {
            pose.popPose();
        }
    }
}
