package net.landavan.welmebex.qol.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.landavan.welmebex.qol.modules.Clicks;
import net.landavan.welmebex.qol.modules.JumpReset;
import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every key or mouse button press the game hands to its key mappings: the CPS count and the jump key time. */
@Mixin(KeyMapping.class)
public abstract class KeyMappingMixin {

    @Inject(method = "click", at = @At("HEAD"))
    private static void welmebexQol$click(InputConstants.Key key, CallbackInfo ci) {
        Clicks.onKey(key);
        JumpReset.onKey(key);
    }
}
