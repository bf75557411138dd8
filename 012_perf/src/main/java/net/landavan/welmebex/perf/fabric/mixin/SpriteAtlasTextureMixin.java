package net.landavan.welmebex.perf.fabric.mixin;

import java.util.Map;
import java.util.TreeMap;

import net.landavan.welmebex.perf.core.AtlasLayout;
import net.landavan.welmebex.perf.core.PerfRuntime;
import net.landavan.welmebex.perf.fabric.FabricBackend;
import net.minecraft.class_1533;
import net.minecraft.class_1639;
import net.minecraft.class_1654;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures each built atlas's sprite layout after a reload, and skips rebuilding an atlas when
 * the resource fingerprint shows nothing changed. The capture never mutates atlas state.
 */
@Mixin(class_1533.class)
public abstract class SpriteAtlasTextureMixin {

    @Shadow @Final private Map<String, class_1639> field_6559;
    @Shadow @Final private String field_6016;

    /**
     * Skip this atlas's reload when it is already built and the resource fingerprint matches
     * the last applied reload.
     */
    @Inject(method = "method_7005", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebexPerf$skipUnchangedAtlas(class_1654 manager, CallbackInfo ci) {
        // An atlas whose sprite map is empty or missing is never skipped, so a first build always
        // happens.
        if (FabricBackend.canSkipTextureAtlas() && field_6559 != null && !field_6559.isEmpty()) {
            // Plain field increment; concurrent reloads could lose counts.
            PerfRuntime.skippedListeners++;
            PerfRuntime.trace("smart reload: skipped unchanged texture atlas '" + field_6016 + "'");
            ci.cancel();
        }
    }

    @Inject(method = "method_7005", at = @At("RETURN"), require = 0)
    private void welmebexPerf$captureAtlas(class_1654 manager, CallbackInfo ci) {
        try {
            // An empty map captures nothing, so the previously noted layout stays in place.
            if (field_6559 == null || field_6559.isEmpty()) return;
            // Sorted by sprite name, so the captured layout does not depend on the map's iteration
            // order.
            Map<String, AtlasLayout.Sprite> entries = new TreeMap<>(); // sorted for a stable order
            // 16 is the minimum reported atlas size on each axis.
            int maxW = 16, maxH = 16;
            for (Map.Entry<String, class_1639> e : field_6559.entrySet()) {
                class_1639 s = e.getValue();
                int x = s.method_5840(), y = s.method_5841();
                int w = s.method_5340(), h = s.method_5342();
                if (x + w > maxW) maxW = x + w;
                if (y + h > maxH) maxH = y + h;
                entries.put(e.getKey(), new AtlasLayout.Sprite(x, y, w, h, 0, Math.max(1, s.method_5842())));
            }
            FabricBackend.noteAtlas(field_6016,
                    new AtlasLayout(Integer.highestOneBit(maxW * 2 - 1), Integer.highestOneBit(maxH * 2 - 1), entries));
        } catch (RuntimeException | LinkageError ignored) {
            // never disturb the reload
        }
    }
}
