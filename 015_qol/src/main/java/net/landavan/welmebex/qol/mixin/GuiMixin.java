package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.CustomCrosshair;
import net.landavan.welmebex.qol.modules.EffectsHud;
import net.landavan.welmebex.qol.modules.SaturationBar;
import net.landavan.welmebex.qol.modules.SaturationHearts;
import net.landavan.welmebex.qol.modules.ScoreboardHud;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The vanilla HUD parts the utilities replace. */
@Mixin(Gui.class)
public abstract class GuiMixin {

    /** Custom Crosshair draws in place of the vanilla crosshair whenever it says so. */
    @Inject(method = "extractCrosshair", at = @At("HEAD"), cancellable = true)
    private void welmebexQol$crosshair(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        if (CustomCrosshair.draw(graphics)) {
            ci.cancel();
        }
    }

    /** The vanilla sidebar is skipped while the Scoreboard module draws it. */
    @Inject(method = "extractScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void welmebexQol$hideScoreboard(CallbackInfo ci) {
        if (ScoreboardHud.hidesVanilla()) {
            ci.cancel();
        }
    }

    /** Potion Effects draws its own list: the vanilla effect icons are skipped while it asks to hide them. */
    @Inject(method = "extractEffects", at = @At("HEAD"), cancellable = true)
    private void welmebexQol$hideEffects(CallbackInfo ci) {
        if (EffectsHud.hidesVanilla()) {
            ci.cancel();
        }
    }

    /** The saturation outline over the hunger bar, on the row and right edge the game drew the bar at. */
    @Inject(method = "extractFood", at = @At("TAIL"))
    private void welmebexQol$saturationBar(GuiGraphicsExtractor graphics, Player player, int y, int right, CallbackInfo ci) {
        SaturationBar.draw(graphics, player, y, right);
    }

    /** The saturation hearts, above the rows of hearts the game drew. */
    @Inject(method = "extractPlayerHealth", at = @At("TAIL"))
    private void welmebexQol$saturationHearts(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        SaturationHearts.draw(graphics);
    }
}
