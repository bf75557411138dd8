/*
 * Hooks two Minecraft methods. At the end of runTick it drives the per-frame steps of
 * PerfClientMod, SeamlessReload and AtlasUploads, in that order. When setLevel is given null, it
 * reports a world change as "disconnect". Any RuntimeException or LinkageError from these calls is
 * swallowed, so the game loop goes on.
 */
package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.AtlasUploads;
import net.landavan.welmebex.perf.PerfClientMod;
import net.landavan.welmebex.perf.SeamlessReload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class MinecraftMixin {
    @Inject(method = "runTick", at = @At("TAIL"))
    private void welmebex$frame(boolean tick, CallbackInfo ci) {
        try {
            PerfClientMod.onFrame();
            SeamlessReload.onFrame();
            AtlasUploads.step();
        } catch (RuntimeException | LinkageError ignored) {
            // Optimisations do not break the client.
        }
    }

    @Inject(method = "setLevel", at = @At("HEAD"))
    private void welmebex$setLevel(ClientLevel level, CallbackInfo ci) {
        try {
            // Only a null level is reported here; a switch to another non-null level is not.
            if (level == null) PerfClientMod.worldChange("disconnect");
        } catch (RuntimeException | LinkageError ignored) {
            // Optimisations do not break the client.
        }
    }
}
