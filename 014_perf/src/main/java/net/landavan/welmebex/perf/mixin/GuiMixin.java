package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.EarlyTitle;
import net.landavan.welmebex.perf.SeamlessReload;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Seamless reload + early title: reports overlay and screen changes to EarlyTitle and lets
// SeamlessReload suppress an overlay. Every handler swallows its own failures.
@Mixin(Gui.class)
abstract class GuiMixin {

    @Inject(method = "setOverlay", at = @At("HEAD"), cancellable = true)
    private void welmebex$seamless(Overlay overlay, CallbackInfo ci) {
        try {
            EarlyTitle.noteOverlay(overlay);
            // noteOverlay always sees the overlay first. Cancelling at HEAD then stops the overlay
            // from being set at all.
            if (SeamlessReload.hide(overlay)) ci.cancel();
        } catch (RuntimeException | LinkageError swallowed) {
            // never break overlay handling
        }
    }

    @Inject(method = "setScreen", at = @At("HEAD"))
    private void welmebex$gate(Screen screen, CallbackInfo ci) {
        try {
            // This hook is not cancellable, so vanilla always sets the screen, whether gate
            // returns or throws.
            EarlyTitle.gate(screen);
        } catch (RuntimeException | LinkageError swallowed) {
            // never break screen handling
        }
    }

}
