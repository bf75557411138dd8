/*
 * Routes mouse scrolling through MacInput and Zoom, and scales or redirects mouse turning. A
 * scroll reaches MacInput.scroll unless a replay is in progress; a non-null result swallows the
 * event, and a two-value result is fed back into onScroll as a replay. Anything MacInput leaves
 * alone, replays included, may then be consumed by Zoom.scroll. The replaying flag set around each
 * replay is what keeps replayed events out of MacInput.
 */
package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.landavan.welmebex.qol.modules.Freelook;
import net.landavan.welmebex.qol.modules.MacInput;
import net.landavan.welmebex.qol.modules.ScrollInjector;
import net.landavan.welmebex.qol.modules.Zoom;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Scroll handling (Mac input, zoom) and the scaled or freelooked mouse turn. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin implements ScrollInjector {

    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    public abstract void onScroll(long window, double xOffset, double yOffset);

    /**
     * Pushes a scroll into the stock handler as a replay on the game window, so it skips MacInput
     * but can still drive zoom.
     */
    @Override
    public void welmebexQol$injectScroll(double x, double y) {
        MacInput.setReplaying(true);
        try {
            onScroll(minecraft.getWindow().handle(), x, y);
        } finally {
            MacInput.setReplaying(false);
        }
    }

    /** The turn sink: freelook steers the camera instead of the body;
     * otherwise the turn is passed on, scaled while zooming. */
    @WrapOperation(method = "turnPlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void welmebexQol$turn(LocalPlayer player, double dx, double dy,
            Operation<Void> original) {
        // The zoom scale is applied to both axes before either branch, so freelook is slowed while
        // zoomed as well.
        double scale = Zoom.mouseScale();
        if (Freelook.active) {
            Freelook.turn(dx * scale, dy * scale);
        } else {
            original.call(player, dx * scale, dy * scale);
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true, require = 0)
    private void welmebexQol$scroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (!MacInput.replaying()) {
            double[] out = MacInput.scroll(xOffset, yOffset);
            if (out != null) {
                ci.cancel();
                // A two-value result is replayed as a new scroll event; the
                // replaying flag keeps it from being reprocessed here.
                if (out.length == 2) {
                    MacInput.setReplaying(true);
                    try {
                        onScroll(window, out[0], out[1]);
                    } finally {
                        MacInput.setReplaying(false);
                    }
                }
                return;
            }
        }
        if (Zoom.scroll(yOffset)) {
            ci.cancel();
        }
    }
}
