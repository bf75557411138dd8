package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.landavan.welmebex.qol.modules.Skybox;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Cloud suppression for the skybox module. Hooked on the getter (not the
 * underlying field), so the saved option is untouched and clouds come back
 * as configured once the skybox no longer hides them.
 */
@Mixin(Options.class)
public abstract class OptionsMixin {

    @ModifyReturnValue(method = "getCloudStatus", at = @At("RETURN"), require = 0)
    private CloudStatus welmebexQol$skyboxClouds(CloudStatus original) {
        // Read on every call, so toggling takes effect on the next read. With require = 0, a
        // missing getter leaves clouds as vanilla has them.
        return Skybox.hidesClouds() ? CloudStatus.OFF : original;
    }
}
