package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.landavan.welmebex.qol.modules.Freelook;
import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** While freelook drives the view, the camera takes its yaw and pitch instead of the player's. */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @WrapOperation(method = "setup", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;setRotation(FF)V"))
    private void welmebexQol$freelook(Camera camera, float yaw, float pitch, Operation<Void> original) {
        original.call(camera, Freelook.active ? Freelook.yaw : yaw, Freelook.active ? Freelook.pitch : pitch);
    }
}
