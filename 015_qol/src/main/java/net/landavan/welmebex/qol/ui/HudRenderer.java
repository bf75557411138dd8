package net.landavan.welmebex.qol.ui;

import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.Perf;
import net.landavan.welmebex.qol.core.ScreenOverlay;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Paints every enabled module onto one shared {@link Draw}.
 * <p>Modules implementing {@link ScreenOverlay} are drawn first, then the HUD modules, which are positioned through the same path as the editor preview.
 * <p>A module that throws is reported instead of taking the frame down.</p>
 */
public final class HudRenderer {

    /** Set {@code -Dwelmebex.qol.bench=true} (together with perf tracking) to run the geometry benchmark. */
    private static final boolean BENCH = Boolean.getBoolean("welmebex.qol.bench");
    private static int benchRound;

    private HudRenderer() {}

    /**
     * Times a plain fill, a baked rounded box and a rounded box built from fills, and prints the average per call.
     */
    private static void bench(Draw d) {
        int n = 2000;
        long a0 = System.nanoTime();
        for (int i = 0; i < n; i++) {
            d.fill(0, 0, 10, 10, 0x01FFFFFF);
        }
        long a1 = System.nanoTime();
        for (int i = 0; i < n; i++) {
            d.rrect(0, 0, 118, 24, 4, 0x01FFFFFF);
        }
        long a2 = System.nanoTime();
        for (int i = 0; i < n; i++) {
            d.spans(0, 0, 118, 24, 4, 0x01FFFFFF);
        }
        long a3 = System.nanoTime();
        System.out.printf("[WelmeBex Utilities][bench] round %d: fill %.0f ns, rounded box baked (1 quad) %.0f ns, rounded box from fills (9) %.0f ns%n", benchRound++, (double) (a1 - a0) / n, (double) (a2 - a1) / n, (double) (a3 - a2) / n);
    }

    public static void drawIngame(GuiGraphicsExtractor g) {
        var mc = Minecraft.getInstance();
        // Nothing is drawn without a player, or while the HUD editor is open, because the editor
        // shows its own preview through drawAll.
        if (mc.player == null || mc.gui.screen() instanceof HudEditorScreen) return;
        Draw d = new Draw(g, mc.font);
        // The benchmark needs both flags and runs only on the first 8 frames; bench advances
        // benchRound each time.
        if (Perf.ON && BENCH && benchRound < 8) bench(d);
        // An overlay that throws is reported, and the loop goes on with the next module, so one
        // module cannot take the frame down.
        for (Module m : ModuleManager.all()) if (m instanceof ScreenOverlay o && m.isEnabled()) try {
            long s = Perf.ON ? System.nanoTime() : 0;
            o.drawScreen(d, g.guiWidth(), g.guiHeight());
            if (Perf.ON) Perf.record(m.id + " (overlay)", System.nanoTime() - s);
        } catch (RuntimeException | LinkageError error) {
            ModuleManager.report(m, error);
        }
        drawAll(d, g.guiWidth(), g.guiHeight(), false);
    }

    /** Draws every enabled HUD module onto a frame. Shared by live rendering and the editor preview so they stay identical. */
    public static void drawAll(Draw d, int screenW, int screenH, boolean preview) {
        for (Module m : ModuleManager.all()) if (m instanceof HudModule hud && m.isEnabled()) try {
            long s = Perf.ON ? System.nanoTime() : 0;
            // This is read even with perf off; the difference after drawOne is the number of draw
            // ops this module issued.
            int ops0 = Draw.ops;
            drawOne(d, hud, screenW, screenH, preview);
            if (Perf.ON) {
                Perf.record(hud.id, System.nanoTime() - s);
                Perf.count(hud.id, Draw.ops - ops0);
            }
        } catch (RuntimeException | LinkageError error) {
            ModuleManager.report(hud, error);
        }
    }

    private static void drawOne(Draw d, HudModule hud, int screenW, int screenH, boolean preview) {
        hud.frame(d, screenW, screenH, preview);
        hud.drawOverlay(d, screenW, screenH, preview);

        float scale = (float) hud.scale.value;
        int w = hud.width(d, preview);
        int h = hud.height(d, preview);
        // Example: a module 100 wide at scale 1.5 takes 150 screen pixels.
        int sw = Math.round(w * scale);
        int sh = Math.round(h * scale);
        // px and py are fractions of the free space, not of the screen. Example: screenW 640, sw
        // 118, px 0.5 gives round(0.5 * 522) = 261. Math.max keeps the box at 0 when it is wider
        // than the screen.
        int x = Math.round(hud.px * Math.max(0, screenW - sw));
        int y = Math.round(hud.py * Math.max(0, screenH - sh));

        // The bounds are stored before the size check, so a module of zero size still reports its
        // position and size.
        hud.lastX = x;
        hud.lastY = y;
        hud.lastW = sw;
        hud.lastH = sh;

        if (w <= 0 || h <= 0) return;
        // pop sits in a finally block so the transform stack stays balanced if draw throws; the
        // error then reaches the catch in drawAll.
        d.push(x, y, scale);
        try {
            hud.draw(d, preview);
        } finally {
            d.pop();
        }
    }
}
