/*
 * After the vanilla shield is submitted, two extra glow passes are drawn over the same model with
 * a white emissive translucent texture. They are drawn only when the larger of ShieldGlow.CURRENT
 * and ShieldGlow.HAND is above zero and ShieldStatus exists and is enabled. The colour comes from
 * status.glowArgb, and each pass scales only its alpha. The second pass is enlarged by an amount
 * that grows with the fraction, so a stronger glow reaches further past the model's edge.
 */
package net.landavan.welmebex.qol.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.landavan.welmebex.qol.modules.ShieldGlow;
import net.landavan.welmebex.qol.modules.ShieldStatus;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.object.equipment.ShieldModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.ShieldSpecialRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shield glow overlay: two translucent emissive passes over the shield model,
 * the second one slightly scaled up. */
@Mixin(ShieldSpecialRenderer.class)
public abstract class ShieldRendererMixin {

    @Unique
    private static final Identifier WELMEBEX_QOL$WHITE =
            Identifier.fromNamespaceAndPath("welmebex_qol", "textures/misc/glow_white.png");

    @Shadow @Final private ShieldModel model;

    @Unique
    private static int welmebexQol$scaleAlpha(int argb, float factor) {
        // Only the top alpha byte is multiplied and rounded, and RGB is kept; for example
        // 0xC0FF8000 with factor 0.55 gives 192 × 0.55 = 105.6, rounded to 106 (0x6A), so
        // 0x6AFF8000.
        return (Math.round((argb >>> 24) * factor) << 24) | (argb & 0xFFFFFF);
    }

    /** Draws the glow after the shield, using the larger of the current and hand fractions. */
    @Inject(method = "submit(Lnet/minecraft/core/component/DataComponentMap;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
            + "IIZI)V", at = @At("TAIL"))
    private void welmebexQol$glow(DataComponentMap components, PoseStack pose,
                                   SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                                   boolean hasFoil, int outlineColor, CallbackInfo ci) {
        // HAND is non-zero only while FirstPersonItemMixin is submitting the held item, so the max
        // lets that hand value win for the first-person shield only.
        float fraction = Math.max(ShieldGlow.CURRENT[0], ShieldGlow.HAND[0]);
        ShieldStatus status = ShieldStatus.get();
        if (fraction <= 0f || status == null || !status.isEnabled()) return;
        int argb = status.glowArgb(fraction);
        RenderType glow = RenderTypes.entityTranslucentEmissive(WELMEBEX_QOL$WHITE);
        // 0xF000F0 is the packed full-bright light value, so the glow ignores world lighting; this
        // inner pass uses 55% of the colour's alpha.
        collector.submitModel((Model) model, Unit.INSTANCE, pose, glow, 0xF000F0,
                OverlayTexture.NO_OVERLAY, welmebexQol$scaleAlpha(argb, 0.55f), null, 0);
        // Fraction 0 gives 1.03, 0.5 gives 1.075 and 1 gives 1.12, so the outer shell grows with
        // the glow.
        float grow = 1.03f + 0.09f * fraction;
        // Push and pop confine the enlargement to the second pass, leaving the caller's pose
        // unchanged.
        pose.pushPose();
        pose.scale(grow, grow, grow);
        collector.submitModel((Model) model, Unit.INSTANCE, pose, glow, 0xF000F0,
                OverlayTexture.NO_OVERLAY, welmebexQol$scaleAlpha(argb, 0.60f), null, 0);
        pose.popPose();
    }
}
