/*
 * Applies Shine to armor pieces drawn by the equipment layer: it can force the glint on and
 * replace the packed light passed to renderLayers. Neither hook gets the wearer, so both rely on
 * what Shine recorded beforehand, such as through beginArmor.
 */
package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.landavan.welmebex.qol.modules.Shine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Shine on the armor being drawn: the glint shell and the brighter light. */
@Mixin(targets = "net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer")
public abstract class EquipmentLayerRendererMixin {

    /**
     * Each hasFoil result in renderLayers is wrapped, and a true from vanilla is always kept.
     */
    @ModifyExpressionValue(method = "renderLayers", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;hasFoil()Z"))
    private boolean welmebexQol$armorGlint(boolean foil) {
        return foil || Shine.armorGlint();
    }

    /**
     * At HEAD, ordinal = 0 rewrites the first int argument, packedLight, before renderLayers uses
     * it, so every layer drawn in this call gets the new light.
     */
    @ModifyVariable(method = "renderLayers", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int welmebexQol$armorLight(int packedLight) {
        return Shine.armorLight(packedLight);
    }
}
