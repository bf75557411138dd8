package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.SmartReload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the loaded world when {@code allChanged} would throw it away while the view distance is
 * unchanged.
 *
 * <p>Whether the world is kept, and how it is refreshed, is decided in {@link SmartReload}.
 */
@Mixin(LevelExtractor.class)
abstract class LevelExtractorMixin {
    @Shadow
    private ClientLevel level;
    @Shadow
    private int lastViewDistance;

    @Inject(method = "allChanged", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebex$keepWorld(CallbackInfo ci) {
        try {
            // Without a level there is no world to keep, and vanilla runs.
            if (level == null) return;

            // A changed view distance takes the vanilla path.
            int distance = Minecraft.getInstance().options.getEffectiveRenderDistance();
            if (lastViewDistance != distance) return;

            // The cancelled work is replaced by a refresh in the background.
            if (!SmartReload.keepWorld()) return;

            // The call is cancelled only after keepWorld agreed. Every earlier return leaves
            // allChanged untouched.
            ci.cancel();
            // The cast goes through Object because the mixin class is not a LevelExtractor at
            // compile time.
            SmartReload.refreshInBackground((LevelExtractor) (Object) this, level);
        } catch (RuntimeException | LinkageError ignored) {
            // Only an optimisation. On failure this method does what it always did.
        }
    }
}
