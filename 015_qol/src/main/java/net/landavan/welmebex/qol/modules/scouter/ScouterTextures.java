/*
 * Builds and caches the scouter's textures: the lens sheet, the reticle, the steady marker, the
 * crack overlay, digit atlases and baked text strips. Each one is registered with the client
 * texture manager under a fresh id taken from one shared counter. Each getter rebuilds only when
 * its inputs change; cracks() is the exception and rebuilds on every call. A replaced id is not
 * released at once but queued in GARBAGE with a countdown of 4, and each frame() call lowers that
 * count until the texture is released. clear() releases everything immediately and empties the
 * caches, so the next getter call rebuilds.
 */
package net.landavan.welmebex.qol.modules.scouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.landavan.welmebex.qol.ui.Draw;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class ScouterTextures {

    private ScouterTextures() {
    }

    /**
     * Shared by every texture kind, so each registered path is unique; clear() never resets it.
     */
    private static int counter;

    /**
     * A value of -1 together with a null sheetId means no sheet has been built yet; clear() puts
     * both back to that state.
     */
    private static long sheetKey = -1;
    private static Identifier sheetId;
    private static Sheet sheetCurrent;

    private static final Map<String, DigitAtlas> DIGITS = new HashMap<>();

    /**
     * Each entry is {Identifier, Integer frames left}. A replaced texture stays registered for a
     * few more frame() calls instead of being released the moment it is replaced.
     */
    private static final List<Object[]> GARBAGE = new ArrayList<>();

    public record Sheet(Identifier id, int texW, int texH) {
    }

    public static Sheet sheet(double s, int glassRgb, int opacityPct, boolean housing, boolean radar,
                              boolean left) {
        // Packs every input into one long: scale in hundredths from bit 40, the 24-bit glass
        // colour from bit 16, opacity times 8, then the housing, radar and left flags in bits 2, 1
        // and 0. For example, s=1.5, glass 0x2040FF, opacity 60 and housing only give
        // (150<<40)|(0x2040FF<<16)|480|4.
        long key = (Math.round(s * 100) << 40)
                | ((long) glassRgb << 16)
                | ((long) opacityPct << 3)
                | (housing ? 4 : 0) | (radar ? 2 : 0) | (left ? 1 : 0);
        if (key != sheetKey || sheetId == null) {
            // The old id is kept so it can be queued only after the new texture is registered and
            // the current fields point at it.
            Identifier old = sheetId;
            Canvas c = LensSheet.render(s, glassRgb, opacityPct, housing, radar, left);
            Identifier id = Identifier.fromNamespaceAndPath("welmebex_qol", "scouter/sheet_" + counter++);
            Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(() -> "welmebex_qol_sheet", c.toImage()));
            sheetId = id;
            sheetCurrent = new Sheet(id, c.w, c.h);
            sheetKey = key;
            if (old != null) {
                // With a count of 4, the old sheet is released on the fourth frame() call after it
                // is replaced.
                GARBAGE.add(new Object[]{old, 4});
            }
        }
        return sheetCurrent;
    }

    /**
     * Base sizes in unscaled pixels; each builder multiplies them by s and rounds.
     */
    public static final int RING = 52;
    public static final int TRI_W = 5;
    public static final int TRI_H = 9;

    public record Reticle(Identifier id, int texW, int texH, int ringPx, int triW, int triH, double s) {
    }

    private static Reticle reticle;

    public static Reticle reticle(double s) {
        // The reticle is rebuilt only when s moves by more than 0.001, so small float jitter
        // reuses the existing texture.
        if (reticle == null || Math.abs(reticle.s() - s) > 1e-3) {
            if (reticle != null) {
                GARBAGE.add(new Object[]{reticle.id(), 4});
            }
            int ring = (int) Math.round(RING * s);
            int triW = (int) Math.round(TRI_W * s);
            int triH = (int) Math.round(TRI_H * s);
            // The canvas holds the ring square in its top rows and the triangle below, starting at
            // row ring; its width is the larger of the two parts.
            Canvas c = new Canvas(Math.max(ring, triW), ring + triH);

            double mid = ring / 2.0;
            // The radius of 25*s sits just inside the half-square of 26*s. The stroke half-width
            // is never below half a pixel, so the line stays visible at small scales.
            double r = 25 * s;
            double half = Math.max(0.5, s * 0.5);
            for (int y = 0; y < ring; y++) {
                for (int x = 0; x < ring; x++) {
                    double dx = x + 0.5 - mid;
                    double dy = y + 0.5 - mid;
                    double d = Math.sqrt(dx * dx + dy * dy);
                    if (Math.abs(d - r) <= half) {
                        // Adding PI to atan2 maps the angle onto 0 to 2π, which is then cut into
                        // 36 slices of 10°. The test seg % 6 < 4 lights 4 of every 6 slices,
                        // giving six 40° dashes with 20° gaps.
                        int seg = (int) Math.floor((Math.atan2(dy, dx) + Math.PI) / (Math.PI / 18));
                        if (seg % 6 < 4) {
                            c.blend(x, y, 0xFFFFFFFF);
                        }
                    }
                }
            }

            for (int y = 0; y < triH; y++) {
                for (int x = 0; x < triW; x++) {
                    // Pixel centres are mapped back to unscaled units. The test |gy-4.5| <= gx is
                    // a triangle with its tip at the left middle that widens to the full 9-unit
                    // height at the right edge. At s=1, column 0 (gx=0.5) lights only row 4.
                    double gx = (x + 0.5) / s;
                    double gy = (y + 0.5) / s;
                    if (Math.abs(gy - 4.5) <= gx) {
                        c.blend(x, ring + y, 0xFFFFFFFF);
                    }
                }
            }
            Identifier id = Identifier.fromNamespaceAndPath("welmebex_qol", "scouter/reticle_" + counter++);
            Minecraft.getInstance().getTextureManager()
                    .register(id, new DynamicTexture(() -> "welmebex_qol_reticle", c.toImage()));
            reticle = new Reticle(id, c.w, c.h, ring, triW, triH, s);
        }
        return reticle;
    }

    public static final int STEADY = 42;
    private static Identifier steadyId;
    private static int steadyPx;
    private static double steadyS;

    public static Identifier steady(double s) {
        if (steadyId == null || Math.abs(steadyS - s) > 1e-3) {
            if (steadyId != null) {
                GARBAGE.add(new Object[]{steadyId, 4});
            }
            // The marker is a square of 42*s pixels, rebuilt under the same 0.001 tolerance as the
            // reticle.
            int px = (int) Math.round(STEADY * s);
            Canvas c = new Canvas(px, px);
            double mid = px / 2.0;
            for (int y = 0; y < px; y++) {
                for (int x = 0; x < px; x++) {
                    double dx = (x + 0.5 - mid) / s;
                    double dy = (y + 0.5 - mid) / s;
                    boolean on = false;
                    // Each pass swaps and negates dx and dy to turn the pixel a further 90°, so
                    // one triangle test draws four copies, one on each side.
                    for (int k = 0; k < 4 && !on; k++) {
                        double rx = k == 0 ? dx : k == 1 ? dy : k == 2 ? -dx : -dy;
                        double ry = k == 0 ? dy : k == 1 ? -dx : k == 2 ? -dy : dx;
                        // tx is the depth into the outer 5 units of the 21-unit half-width.
                        // Because the allowed |ry| grows from 0.5 to about 5.5 as tx rises, each
                        // triangle points inward, with its base on the edge.
                        double tx = rx - (STEADY / 2.0 - 5);
                        if (tx >= 0 && tx < 5 && Math.abs(ry + 0) <= tx + 0.5) {
                            on = true;
                        }
                    }

                    // Adds a 3-by-3-unit square at the centre.
                    if (Math.abs(dx) <= 1.5 && Math.abs(dy) <= 1.5) {
                        on = true;
                    }
                    if (on) {
                        c.blend(x, y, 0xFFFFFFFF);
                    }
                }
            }
            steadyId = Identifier.fromNamespaceAndPath("welmebex_qol", "scouter/steady_" + counter++);
            Minecraft.getInstance().getTextureManager()
                    .register(steadyId, new DynamicTexture(() -> "welmebex_qol_steady", c.toImage()));
            steadyPx = px;
            steadyS = s;
        }
        return steadyId;
    }

    /**
     * Side length in pixels of the last steady texture built; it is 0 before the first steady()
     * call, and clear() does not reset it.
     */
    public static int steadyPx() {
        return steadyPx;
    }

    private static Sheet cracks;

    /**
     * Nothing is cached here: every call renders and registers a new texture and queues the
     * previous one.
     */
    public static Sheet cracks(double s, long seed, boolean housing, boolean left) {
        if (cracks != null) {
            GARBAGE.add(new Object[]{cracks.id(), 4});
        }
        Canvas c = LensSheet.cracks(s, seed, housing, left);
        Identifier id = Identifier.fromNamespaceAndPath("welmebex_qol", "scouter/cracks_" + counter++);
        Minecraft.getInstance().getTextureManager()
                .register(id, new DynamicTexture(() -> "welmebex_qol_cracks", c.toImage()));
        cracks = new Sheet(id, c.w, c.h);
        return cracks;
    }

    /**
     * Uses the same deferred release, and nulls the field so the next cracks() call has nothing to
     * queue.
     */
    public static void releaseCracks() {
        if (cracks != null) {
            GARBAGE.add(new Object[]{cracks.id(), 4});
            cracks = null;
        }
    }

    public static DigitAtlas digits(double heightGui, double s) {
        // The key rounds the height to tenths and s to hundredths, so 9.0 and 1.5 give "90:150".
        String key = Math.round(heightGui * 10) + ":" + Math.round(s * 100);
        DigitAtlas a = DIGITS.get(key);
        if (a == null) {
            // When a fifth distinct key is needed, all four cached atlases are killed and queued,
            // not only the oldest.
            if (DIGITS.size() >= 4) {
                for (DigitAtlas old : DIGITS.values()) {
                    old.kill();
                    GARBAGE.add(new Object[]{old.id, 4});
                }
                DIGITS.clear();
            }
            a = new DigitAtlas(heightGui, s);
            DIGITS.put(key, a);
        }
        return a;
    }

    /**
     * A pre-rendered text strip in real pixels at scale s, with pad pixels of margin on every
     * side.
     */
    public static final class Baked {

        private final Identifier id;
        private final int texW, texH;
        private final double s;

        private final int pad;

        /**
         * Set when the strip is evicted or cleared, so holders can check alive() before drawing.
         */
        private boolean dead;

        Baked(Identifier id, int texW, int texH, double s, int pad) {
            this.id = id;
            this.texW = texW;
            this.texH = texH;
            this.s = s;
            this.pad = pad;
        }

        Identifier id() {
            return id;
        }

        public boolean alive() {
            return !dead;
        }

        public void draw(Draw d, double x, double y, int argb) {
            // The padding is offset in GUI units so the text itself starts at x,y. With texW 60,
            // pad 3 and s 2, the texture is drawn 30 units wide starting at round(x-1.5), and
            // width() reports (60-6)/2 = 27.
            int gx = (int) Math.round(x - pad / s);
            int gy = (int) Math.round(y - pad / s);
            d.texture(id, gx, gy,
                    (int) Math.round(texW / s), (int) Math.round(texH / s),
                    0, 0, texW, texH, texW, texH, argb);
        }

        public double width() {
            return (texW - 2 * pad) / s;
        }
    }

    /**
     * Insertion order is kept and get() does not reorder it, so the first entry is always the
     * oldest inserted.
     */
    private static final LinkedHashMap<String, Baked> BAKED = new LinkedHashMap<>();

    public static Baked baked(DigitAtlas atlas, String text, boolean underline) {
        // The atlas id is part of the key, so strips from different atlases are never shared.
        String key = atlas.id + "|" + text + "|" + underline;
        Baked b = BAKED.get(key);
        if (b == null) {
            b = atlas.bake(text, underline);
            // A null bake is not cached, so the next call for the same text tries again.
            if (b == null) {
                return null;
            }
            BAKED.put(key, b);

            // The cache is capped at six entries by evicting the first-inserted one, first in
            // first out.
            if (BAKED.size() > 6) {
                Iterator<Map.Entry<String, Baked>> it = BAKED.entrySet().iterator();
                Baked old = it.next().getValue();
                old.dead = true;
                GARBAGE.add(new Object[]{old.id(), 4});
                it.remove();
            }
        }
        return b;
    }

    public static void frame() {
        if (GARBAGE.isEmpty()) {
            return;
        }
        // The countdown is stored back into the array in place; an entry queued with 4 is released
        // on the fourth call.
        GARBAGE.removeIf(e -> {
            int left = (int) e[1] - 1;
            if (left <= 0) {
                Minecraft.getInstance().getTextureManager().release((Identifier) e[0]);
                return true;
            }
            e[1] = left;
            return false;
        });
    }

    /**
     * Releases everything at once, including textures still counting down in GARBAGE, with no
     * deferral.
     */
    public static void clear() {
        TexturesCleanup.run();
    }

    private static final class TexturesCleanup {

        static void run() {
            if (sheetId != null) {
                Minecraft.getInstance().getTextureManager().release(sheetId);
                sheetId = null;
                sheetKey = -1;
            }
            if (reticle != null) {
                Minecraft.getInstance().getTextureManager().release(reticle.id());
                reticle = null;
            }
            if (steadyId != null) {
                Minecraft.getInstance().getTextureManager().release(steadyId);
                steadyId = null;
            }
            BAKED.values().forEach(b -> {
                b.dead = true;
                Minecraft.getInstance().getTextureManager().release(b.id());
            });
            BAKED.clear();
            if (cracks != null) {
                Minecraft.getInstance().getTextureManager().release(cracks.id());
                cracks = null;
            }
            // Digit atlases are closed directly instead of being killed and queued.
            DIGITS.values().forEach(DigitAtlas::close);
            DIGITS.clear();
            for (Object[] e : GARBAGE) {
                Minecraft.getInstance().getTextureManager().release((Identifier) e[0]);
            }
            GARBAGE.clear();
        }
    }
}
