package net.landavan.welmebex.perf.mixin;

import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.server.packs.resources.ReloadInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Access to LoadingOverlay's private reload and fade state, used by the seamless reload
// (SeamlessReload).
@Mixin(LoadingOverlay.class)
public interface LoadingOverlayAccessor {
    @Accessor("reload") ReloadInstance welmebex$reload();
    /**
     * Both fade timestamps are read from the private long fields. Only fadeInStart is also
     * writable, through the setter below.
     */
    @Accessor("fadeOutStart") long welmebex$fadeOutStart();
    @Accessor("fadeInStart") long welmebex$fadeInStart();
    @Accessor("fadeInStart") void welmebex$setFadeInStart(long value);
}
