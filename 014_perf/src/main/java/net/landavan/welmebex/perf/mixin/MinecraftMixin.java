package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.PerfClientMod;
import net.landavan.welmebex.perf.SeamlessReload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// The per-frame driver for PerfClientMod and SeamlessReload, plus disconnect detection.
@Mixin(Minecraft.class)
abstract class MinecraftMixin {

    @Inject(method = "runTick", at = @At("TAIL"))
    private void welmebex$frame(boolean tick, CallbackInfo ci) {
        try {
            // PerfClientMod runs before SeamlessReload each frame. If it throws,
            // SeamlessReload.onFrame is skipped for that frame.
            PerfClientMod.onFrame();
            SeamlessReload.onFrame();
        } catch (RuntimeException | LinkageError swallowed) { /* never break the frame */ }
    }

    // setLevel(null) means the player left the world; report it as a disconnect.
    @Inject(method = "setLevel", at = @At("HEAD"))
    private void welmebex$setLevel(ClientLevel level, CallbackInfo ci) {
        try {
            // A non-null level is ignored here, so only leaving a world is reported.
            if (level == null) PerfClientMod.worldChange("disconnect");
        } catch (RuntimeException | LinkageError swallowed) { /* never break level handling */ }
    }
}
