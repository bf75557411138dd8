/*
 * Loads a font's metrics table and PNG atlas from the classpath on the first call to width or
 * draw, then measures strings and draws them as textured quads through Gfx. get hands out one of
 * two shared instances. ready attempts the load once. After a failure it logs the error and stays
 * failed, so width falls back to a fixed per-character estimate and draw does nothing. Glyph
 * lookups map a character to an advance in font units and an atlas slot, and em converts font
 * units to screen units.
 */
package net.landavan.welmebex.qol.ui;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Bitmap fonts (Inter regular + semibold) shipped as a PNG atlas with a glyph metrics table,
 * loaded lazily on first use.
 */
final class Fonts {

    /**
     * Screen size that em font units scale to at scale 1; with em 72 the factor is 9/72 = 0.125.
     */
    static final float SIZE = 9.0F;
    /**
     * Distance below the draw y at which the baseline is placed, before scaling.
     */
    static final float ASCENT = 7.0F;

    private static final Fonts REGULAR = new Fonts("inter-regular");
    private static final Fonts BOLD = new Fonts("inter-semibold");

    private final String name;
    /**
     * Once either flag is set, ready never retries the load.
     */
    private boolean loaded;
    private boolean failed;
    private int texture;
    /**
     * Layout defaults used unless the metrics file supplies its own values.
     */
    private int em = 72;
    private int cell = 96;
    private int pad = 12;
    private int baseline = 72;
    private int cols = 21;
    private int atlasW = 2048;
    private int atlasH = 1024;
    /** code point -> { x-advance in font units, slot index }. */
    private final Map<Integer, float[]> glyphs = new HashMap<Integer, float[]>();

    private Fonts(String name) {
        this.name = name;
    }

    static Fonts get(boolean bold) {
        return bold ? BOLD : REGULAR;
    }

    private boolean ready() {
        if (loaded || failed) {
            return loaded;
        }
        try {
            load();
            loaded = true;
        } catch (Exception | LinkageError error) {
            failed = true;
            System.err.println("[WelmeBex Utilities] menu font " + name + " could not be loaded: " + error);
        }
        return loaded;
    }

    private void load() throws IOException {
        InputStream metrics = Fonts.class.getResourceAsStream("/assets/welmebex_qol/font/" + name + ".txt");
        if (metrics == null) {
            throw new IOException("missing " + name + ".txt");
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(metrics, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // Keyword lines must be tested before the generic three-token glyph case, because
                // "cell 96 96" would otherwise reach parseInt("cell") and throw, failing the whole
                // font.
                String[] p = line.trim().split("\\s+");
                if (p.length == 2 && p[0].equals("em")) {
                    em = Integer.parseInt(p[1]);
                } else if (p.length == 3 && p[0].equals("cell")) {
                    cell = Integer.parseInt(p[1]);
                } else if (p.length == 2 && p[0].equals("pad")) {
                    pad = Integer.parseInt(p[1]);
                } else if (p.length == 2 && p[0].equals("baseline")) {
                    baseline = Integer.parseInt(p[1]);
                } else if (p.length == 2 && p[0].equals("cols")) {
                    cols = Integer.parseInt(p[1]);
                } else if (p.length == 3 && p[0].equals("size")) {
                    atlasW = Integer.parseInt(p[1]);
                    atlasH = Integer.parseInt(p[2]);
                } else if (p.length == 3) {
                    // Glyph line: code point, advance in font units, slot index. Lines matching no
                    // pattern are ignored.
                    glyphs.put(Integer.parseInt(p[0]), new float[] { Float.parseFloat(p[1]), Integer.parseInt(p[2]) });
                }
            }
        } finally {
            metrics.close();
        }
        InputStream png = Fonts.class.getResourceAsStream("/assets/welmebex_qol/font/" + name + ".png");
        if (png == null) {
            throw new IOException("missing " + name + ".png");
        }
        BufferedImage image;
        try {
            image = ImageIO.read(png);
        } finally {
            png.close();
        }
        // Reads exactly atlasW by atlasH pixels from the top-left. A smaller image makes getRGB
        // throw, which ready records as a failed load.
        int[] argb = new int[atlasW * atlasH];
        image.getRGB(0, 0, atlasW, atlasH, argb, 0, atlasW);
        // Mipmapped: the atlas is drawn scaled down.
        texture = Gfx.upload(atlasW, atlasH, argb, true);
    }

    private float[] glyph(int codePoint) {
        float[] g = glyphs.get(Integer.valueOf(codePoint));
        // Unknown characters render as '?'. A null result, when '?' is absent too, counts as zero
        // width in width and is skipped by draw.
        return g != null ? g : glyphs.get(Integer.valueOf('?'));
    }

    float width(String text) {
        if (!ready() || text == null) {
            // Estimate of 5 units per char when the font is unavailable, e.g. "abc" gives 15.
            return text == null ? 0.0F : text.length() * (SIZE * 5.0F / 9.0F);
        }
        float units = 0.0F;
        for (int i = 0; i < text.length(); i++) {
            float[] g = glyph(text.charAt(i));
            units += g == null ? 0.0F : g[0];
        }
        return units * SIZE / em;
    }

    /** Draws the string with its top-left at (x, y). */
    void draw(String text, float x, float y, float scale, int argb) {
        if (!ready() || text == null || text.isEmpty()) {
            return;
        }
        float k = SIZE * scale / em;
        // Shifts the cell row up so the atlas baseline lands ASCENT*scale below y; with em 72 and
        // baseline 72 at scale 1, top = y + 7 - 9 = y - 2.
        float top = (y + ASCENT * scale) - baseline * k;
        float cx = x;
        Gfx.begin(texture);
        Gfx.tint(argb);
        for (int i = 0; i < text.length(); i++) {
            float[] g = glyph(text.charAt(i));
            if (g == null) {
                continue;
            }
            // Slot to atlas grid: slot 25 with 21 columns is column 4, row 1, sourced at (384, 96)
            // for 96-unit cells.
            int index = (int) g[1];
            if (text.charAt(i) != ' ') {
                // The quad starts pad units left of the pen because each cell carries padding
                // around the glyph. Spaces draw nothing but still advance.
                Gfx.quad(cx - pad * k, top, cell * k, cell * k,
                        (index % cols) * cell, (index / cols) * cell, cell, cell, atlasW, atlasH);
            }
            cx += g[0] * k;
        }
        Gfx.end();
    }
}
