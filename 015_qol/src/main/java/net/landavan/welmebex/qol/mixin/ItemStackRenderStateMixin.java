package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.ShieldGlow;
import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** An item's render state carries its shield glow; while it submits, the glow is the current one. */
@Mixin(ItemStackRenderState.class)
public abstract class ItemStackRenderStateMixin implements ShieldGlow {

    @Unique
    private float welmebexQol$glow;

    @Override
    public void welmebexQol$setShieldGlow(float value) {
        welmebexQol$glow = value;
    }

    /** ShieldRendererMixin reads CURRENT while the shield inside this submit draws. */
    @Inject(method = "submit", at = @At("HEAD"))
    private void welmebexQol$glowOn(CallbackInfo ci) {
        ShieldGlow.CURRENT[0] = welmebexQol$glow;
    }

    @Inject(method = "submit", at = @At("RETURN"))
    private void welmebexQol$glowOff(CallbackInfo ci) {
        ShieldGlow.CURRENT[0] = 0f;
    }
}
