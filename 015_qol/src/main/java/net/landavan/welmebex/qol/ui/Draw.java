package net.landavan.welmebex.qol.ui;

import java.nio.FloatBuffer;

import net.landavan.welmebex.qol.Backend;
import net.landavan.welmebex.qol.Qol;

import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.*;

public final class Draw {

    private final Backend game;

    private final boolean smooth;

    public float pxPerUnit;

    public float alpha = 1F;

    private boolean shapes;

    private final float[] stack = new float[32 * 3];
    private int depth;
    private float tx, ty, ts = 1F;

    public static final float CAP_HEIGHT = 6.6F;

    private static final int K      = 4;

    private static final int FILL     = 1;
    private static final int RIM      = 2;
    private static final int SHEEN    = 3;
    private static final int SHADOW   = 4;
    private static final int RING     = 5;
    private static final int MAGNIFIER = 6;

    public Draw(Backend game) {
        this(game, false);
    }

    public Draw(Backend game, boolean smooth) {
        this.game = game;
        this.smooth = smooth;
        // pxPerUnit is never below 1.
        this.pxPerUnit = Math.max(1, game.guiScale());
        Gfx.tick();
    }

    public static Draw create() {
        return new Draw(Qol.game(), false);
    }

    public static Draw createSmooth() {
        return new Draw(Qol.game(), true);
    }

    public boolean smooth() {
        return smooth;
    }

    /**
     * Unsmoothed copy that keeps the current alpha.
     */
    public Draw plain() {
        if (!smooth) return this;
        Draw d = new Draw(game, false);
        d.alpha = alpha;
        d.shapes = false;
        return d;
    }

    private int tint(int argb) {
        return alpha >= 1F ? argb : Theme.alpha(argb, alpha);
    }

    private void shapesOn() {
        if (!shapes) {
            game.beginShapes();
            shapes = true;
        }
    }

    private void shapesOff() {
        if (shapes) {
            game.endShapes();
            shapes = false;
        }
    }

    public void finish() {
        shapesOff();
    }

    public int width(String text) {
        if (smooth) return (int) Math.ceil(Fonts.get(false).width(text));
        return game.textWidth(text);
    }

    private static void color(int argb) {
        glColor4f(((argb >> 16) & 0xFF) / 255F, ((argb >> 8) & 0xFF) / 255F,
                (argb & 0xFF) / 255F, ((argb >>> 24) & 0xFF) / 255F);
    }

    public void fill(int x, int y, int w, int h, int argb) {
        argb = tint(argb);
        // Checked after tint, so a fully faded colour draws nothing.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        shapesOn();
        color(argb);
        glBegin(GL_QUADS);
        glVertex2f(x, y + h);
        glVertex2f(x + w, y + h);
        glVertex2f(x + w, y);
        glVertex2f(x, y);
        glEnd();
    }

    public void gradient(int x, int y, int w, int h, int top, int bottom) {
        if (w <= 0 || h <= 0) return;
        shapesOn();
        top = tint(top);
        bottom = tint(bottom);
        glBegin(GL_QUADS);
        color(top);
        glVertex2f(x + w, y);
        glVertex2f(x, y);
        color(bottom);
        glVertex2f(x, y + h);
        glVertex2f(x + w, y + h);
        glEnd();
    }

    private void bakedQuad(int texture, int x, int y, int w, int h, int tw, int th, int argb) {
        argb = tint(argb);
        if (texture == 0 || w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        shapesOff();
        Gfx.begin(texture);
        Gfx.tint(argb);
        Gfx.quad(x, y, w, h, 0, 0, tw, th, tw, th);
        Gfx.end();
    }

    public void rrect(int x, int y, int w, int h, int radius, int argb) {
        // Radius is limited to half the shorter side, and 0 falls through to a plain fill.
        int r = smooth ? Shapes.radius(w, h, radius) : Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        if (r == 0) {
            fill(x, y, w, h, argb);
            return;
        }
        // Baking is limited to sizes whose keys and textures stay bounded; anything else is drawn
        // row by row.
        if (smooth && r >= 2 && w >= 4 && h >= 4 && w <= 1200 && h <= 900) {
            final int fw = w, fh = h, fr = r, k = Shapes.smoothScale(w, h);
            // Packs width, height, radius and scale into one cache key. The low three bits tag the
            // bake kind: 4 here, and 5 and 6 for glass. This keeps a plain rounded rect and a
            // glass body of the same size on separate textures.
            long key = ((long) w << 36) | ((long) h << 14) | ((long) r << 6)
                    | ((long) k << 3) | 4L;
            int id = Gfx.baked(key, w * k, h * k, new Gfx.Pixels() {
                public int[] make() { return Shapes.rrectSmooth(fw, fh, fr, k); }
            });
            if (id != 0) {
                bakedQuad(id, x, y, w, h, w * k, h * k, argb);
                return;
            }
        }
        // Middle band between the arcs; the top and bottom r rows are drawn one row at a time
        // below.
        fill(x, y + r, w, h - 2 * r, argb);
        for (int i = 0; i < r; i++) {
            double dy = r - i - 0.5D;
            // Inset of the row whose middle lies dy from the corner centre. For r 4, row 0 has dy
            // 3.5, giving inset 2, and row 3 has dy 0.5, giving inset 0.
            int inset = r - (int) Math.round(Math.sqrt(r * r - dy * dy));
            fill(x + inset, y + i, w - 2 * inset, 1, argb);
            fill(x + inset, y + h - 1 - i, w - 2 * inset, 1, argb);
        }
    }

    public void rrectBordered(int x, int y, int w, int h, int radius, int border, int fill) {
        rrect(x, y, w, h, radius, border);
        // Inset by one unit with a radius one smaller, so the border shows as a one-unit ring.
        rrect(x + 1, y + 1, w - 2, h - 2, Math.max(0, radius - 1), fill);
    }

    public void shadow(int x, int y, int w, int h, int radius, float strength) {
        for (int i = 6; i >= 1; i--) {
            // Six widening rings, each offset 3 down. The outermost is faintest, and overlaps
            // build up toward the box: with strength 1, alpha runs from 2 at i 6 to 12 at i 1.
            int a = Math.round(14F * strength * (7 - i) / 6F);
            rrect(x - i, y - i + 3, w + 2 * i, h + 2 * i, radius + i, a << 24);
        }
    }

    public void glass(int x, int y, int w, int h, int radius, int body, int rim) {
        int r = Shapes.radius(w, h, radius);
        if (r < 3 || w < 8 || h < 8 || w > 1200 || h > 900) {
            rrect(x, y, w, h, radius, body);
            return;
        }
        final int fw = w, fh = h, fr = r, k = Shapes.smoothScale(w, h);
        long mk = ((long) w << 36) | ((long) h << 14) | ((long) r << 6) | ((long) k << 3);
        int bodyId = Gfx.baked(mk | 5L, w * k, h * k, new Gfx.Pixels() {
            public int[] make() { return Shapes.glassBodySmooth(fw, fh, fr, k); }
        });
        int rimId = Gfx.baked(mk | 6L, w * k, h * k, new Gfx.Pixels() {
            public int[] make() { return Shapes.glassRimSmooth(fw, fh, fr, k); }
        });
        // Fallback without a rim: a cross of fills with the corners left empty.
        if (bodyId == 0 || rimId == 0) {
            fill(x + r, y, w - 2 * r, h, body);
            fill(x, y + r, r, h - 2 * r, body);
            fill(x + w - r, y + r, r, h - 2 * r, body);
            return;
        }
        bakedQuad(bodyId, x, y, w, h, w * k, h * k, body);
        bakedQuad(rimId, x, y, w, h, w * k, h * k, rim);
    }

    private static int slice(final int kind, final int r, final int param) {
        final int pad = kind == SHADOW ? param : 0;
        final int side = kind == MAGNIFIER ? r : Shapes.sliceSide(r, pad);
        // Bit 62 keeps slice keys apart from the size keys used by rrect and glass, whose highest
        // set bit stays far lower. Kind sits at bits 24 and up, r at bits 12 to 23, and param in
        // the low 12 bits, so r and param must stay below 4096 to keep keys distinct.
        long key = 0x4000000000000000L | ((long) kind << 24) | ((long) r << 12) | param;
        return Gfx.baked(key, side * K, side * K, new Gfx.Pixels() {
            public int[] make() {
                switch (kind) {
                    case FILL: return Shapes.sliceFill(r, K);
                    case RIM: return Shapes.sliceRim(r, K);
                    case SHEEN: return Shapes.sliceSheen(r, K);
                    case SHADOW: return Shapes.sliceShadow(r, param, K);
                    case RING: return Shapes.sliceRing(r, param, K);
                    default: return Shapes.magnifier(r, K);
                }
            }
        });
    }

    private void nine(int texture, int c, int x, int y, int w, int h, int argb, boolean center, boolean topOnly) {
        if (texture == 0) {
            // Texture 0 means the bake failed. Only a filled centre gets a fallback cross of three
            // fills, so rings and top-only draws show nothing.
            if (center && !topOnly && w > 2 * c && h > 2 * c) {
                fill(x + c, y, w - 2 * c, h, argb);
                fill(x, y + c, c, h - 2 * c, argb);
                fill(x + w - c, y + c, c, h - 2 * c, argb);
            }
            return;
        }
        argb = tint(argb);
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        shapesOff();
        // The slice texture is c corner cells, one centre cell and c corner cells, each K texels
        // wide. The middle column and row sample 2 texels starting one texel into the centre cell,
        // so filtering does not pull in corner texels. With K 4 and c 3, the texture is 28 texels
        // and the middle starts at 13.
        int tex = (2 * c + 1) * K;
        int mw = w - 2 * c, mh = h - 2 * c;
        int[] dx = { x, x + c, x + w - c };
        int[] dw = { c, mw, c };
        float[] u = { 0, c * K + 1F, (c + 1) * K };
        int[]   uw = { c * K, 2, c * K };
        Gfx.begin(texture);
        Gfx.tint(argb);
        int rows = topOnly ? 1 : 3;
        for (int row = 0; row < rows; row++) {
            int dy = row == 0 ? y : row == 1 ? y + c : y + h - c;
            int dh = row == 1 ? mh : c;
            if (dh <= 0) continue;
            for (int col = 0; col < 3; col++) {
                // The middle cell is left out for rings, leaving only the outline.
                if (dw[col] <= 0 || (row == 1 && col == 1 && !center)) continue;
                Gfx.quad(dx[col], dy, dw[col], dh, u[col], u[row], uw[col], uw[row], tex, tex);
            }
        }
        Gfx.end();
    }

    private static int fitRadius(int w, int h, int r) {
        return Math.max(1, Math.min(r, Math.min(w, h) / 2));
    }

    /**
     * "true" always uses runs, "small" uses them only when the shorter side is at most SMALL, and
     * any other value, including unset, always uses slices.
     */
    private static final String FILLS = System.getProperty("welmebex.debug.menu.fills", "");

    static final boolean FORCE_FILLS = FILLS.equals("true");
    private static final boolean NO_FILLS  = !FILLS.equals("small") && !FILLS.equals("true");

    static final int SMALL = 24;

    private static final FloatBuffer MATRIX = BufferUtils.createFloatBuffer(16);

    private static boolean small(int w, int h) {
        return FORCE_FILLS || (!NO_FILLS && Math.min(w, h) <= SMALL);
    }

    // Run kinds: 0 filled shape, 1 ring, 2 magnifier.
    private void pixels(int kind, float x, float y, float w, float h, float r, float param, int argb) {
        argb = tint(argb);
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;

        MATRIX.clear();
        // The modelview basis vectors give the current units-to-device-pixel scale. This lets runs
        // be rasterised at the real on-screen size, including under push scaling.
        glGetFloat(GL_MODELVIEW_MATRIX, MATRIX);
        final float a = MATRIX.get(0), b = MATRIX.get(1);
        final float c = MATRIX.get(4), d = MATRIX.get(5);
        float gs = Math.max(1, game.guiScale());
        float sx = (float) Math.hypot(a, b) * gs;
        float sy = (float) Math.hypot(c, d) * gs;
        // Written as a negated conjunction so NaN scales are rejected too.
        if (!(sx > 0.0001F && sy > 0.0001F)) return;
        // True only when there is no rotation, skew or flip. In that case the origin can be
        // snapped to whole device pixels.
        boolean axis = Math.abs(b) < 1e-6F && Math.abs(c) < 1e-6F && a > 0 && d > 0;

        float s = Math.min(sx, sy);
        // The magnifier takes the scale itself, while ring kinds take their stroke fraction
        // converted to device pixels.
        double pp = (kind == 2) ? s : s * param;
        int[] runs = Shapes.cachedRuns(kind, w * sx, h * sy, r * s, pp);
        if (runs.length == 0) return;

        shapesOn();
        glPushMatrix();
        if (axis) {
            // Works in device pixels. Identity is loaded while keeping z, the scale is undone by
            // gs, and the origin is rounded so each run lands on the pixel grid.
            float px = (a * x + MATRIX.get(12)) * gs;
            float py = (d * y + MATRIX.get(13)) * gs;
            float z = MATRIX.get(14);
            glLoadIdentity();
            glTranslatef(0, 0, z);
            glScalef(1F / gs, 1F / gs, 1F);
            glTranslatef(Math.round(px), Math.round(py), 0);
        } else {
            // Under rotation there is no snapping; runs are mapped back through 1/sx and 1/sy
            // instead.
            glTranslatef(x, y, 0);
            glScalef(1F / sx, 1F / sy, 1F);
        }
        int alpha = (argb >>> 24);
        int rgb = argb & 0xFFFFFF;
        glBegin(GL_QUADS);
        // Runs come as groups of five: x, y, width, height and coverage from 0 to 255. Coverage
        // scales the colour alpha with rounding, so alpha 200 at coverage 128 gives 100.
        for (int i = 0; i < runs.length; i += 5) {
            int ra = (alpha * runs[i + 4] + 127) / 255;
            if (ra <= 0) continue;
            color((ra << 24) | rgb);
            float x0 = runs[i], y0 = runs[i + 1], x1 = x0 + runs[i + 2], y1 = y0 + runs[i + 3];
            glVertex2f(x0, y1);
            glVertex2f(x1, y1);
            glVertex2f(x1, y0);
            glVertex2f(x0, y0);
        }
        glEnd();
        glPopMatrix();
    }

    private void shadowFills(float x, float y, float w, float h, float r, float blur, float dy, int argb) {
        int n = Math.max(1, Math.min(4, Math.round(blur)));
        float total = ((argb >>> 24) & 0xFF) / 255F;
        // Solves 1 - (1 - layer)^n = total, so n stacked layers add up to the requested alpha. For
        // example, total 0.5 with n 2 gives a layer alpha of about 0.293. The 0.999 cap keeps each
        // layer below full opacity.
        float layer = 1F - (float) Math.pow(1F - Math.min(0.999F, total), 1D / n);
        int color = (Math.round(layer * 255F) << 24) | (argb & 0xFFFFFF);
        for (int i = n; i >= 1; i--) {
            float g = blur * i / n;
            pixels(0, x - g, y - g + dy, w + 2F * g, h + 2F * g, r + g, 0, color);
        }
    }

    public void surface(int x, int y, int w, int h, int radius, int argb) {
        if (w < 2 || h < 2) {
            fill(x, y, w, h, argb);
            return;
        }
        int r = fitRadius(w, h, radius);
        if (small(w, h)) {
            pixels(0, x, y, w, h, r, 0, argb);
            return;
        }
        nine(slice(FILL, r, 0), r, x, y, w, h, argb, true, false);
    }

    public void softShadow(int x, int y, int w, int h, int radius, int blur, int dy, int argb) {
        if (w < 2 || h < 2) return;
        int r = fitRadius(w, h, radius);
        if (small(w, h)) {
            shadowFills(x, y, w, h, r, blur, dy, argb);
            return;
        }
        // The shadow slice extends by blur on every side, so the quad grows by blur and moves down
        // by dy.
        nine(slice(SHADOW, r, blur), r + blur, x - blur, y - blur + dy,
                w + 2 * blur, h + 2 * blur, argb, true, false);
    }

    public void hairline(int x, int y, int w, int argb) {
        shapesOff();
        glPushMatrix();
        glTranslatef(x, y, 0F);
        // At pxPerUnit equal to the gui scale, this gives a line one device pixel tall.
        glScalef(1F, 1F / pxPerUnit, 1F);
        fill(0, 0, w, 1, argb);
        // Closes the shapes state fill opened before the matrix is restored.
        shapesOff();
        glPopMatrix();
    }

    public void vline(int x, int y, int h, int argb) {
        shapesOff();
        glPushMatrix();
        glTranslatef(x, y, 0F);
        glScalef(1F / pxPerUnit, 1F, 1F);
        fill(0, 0, 1, h, argb);
        shapesOff();
        glPopMatrix();
    }

    public void border(int x, int y, int w, int h, int radius, int argb) {
        if (w < 4 || h < 4) return;
        int r = fitRadius(w, h, radius);
        // Stroke is measured in texels at K 4 per unit, so 4 / pxPerUnit is about one device
        // pixel. It is clamped to 1 to 4; pxPerUnit 2 gives 2. The run path gets the same width as
        // stroke / 4 units.
        int stroke = Math.max(1, Math.min(4, Math.round(4F / Math.max(0.5F, pxPerUnit))));
        if (small(w, h)) {
            pixels(1, x, y, w, h, r, stroke / 4F, argb);
            return;
        }
        nine(slice(RING, r, stroke), r, x, y, w, h, argb, false, false);
    }

    public void image(int texture, float x, float y, float w, float h, float u, float v,
                      int regionW, int regionH, int texW, int texH, int argb) {
        argb = tint(argb);
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        shapesOff();
        Gfx.begin(texture);
        Gfx.tint(argb);
        Gfx.quad(x, y, w, h, u, v, regionW, regionH, texW, texH);
        Gfx.end();
    }

    public void dot(int x, int y, int diameter, int argb) {
        surface(x, y, diameter, diameter, diameter / 2, argb);
    }

    public void magnifier(int x, int y, int size, int argb) {
        if (small(size, size)) {
            pixels(2, x, y, size, size, 0, 0, argb);
            return;
        }
        int id = slice(MAGNIFIER, size, 0);
        bakedQuad(id, x, y, size, size, size * K, size * K, argb);
    }

    private void drawText(String text, float x, float y, int argb, boolean shadow) {
        argb = tint(argb);
        // Text with alpha of 3 or less is skipped.
        if (text == null || text.isEmpty() || (argb >>> 24) <= 3) return;
        shapesOff();
        game.drawText(text, x, y, argb, shadow);
    }

    public void text(String text, int x, int y, int argb) {
        if (smooth) { label(text, x, y, argb, 1F, false); return; }
        drawText(text, x, y, argb, false);
    }

    public void textShadow(String text, int x, int y, int argb) {
        if (smooth) {
            // Quarter-brightness copy that keeps the alpha. The FCFCFC mask clears each channel's
            // low two bits so the shift cannot carry into the next channel: 0xFFFFFFFF becomes
            // 0xFF3F3F3F.
            label(text, x + 1, y + 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), 1F, false);
            label(text, x, y, argb, 1F, false);
            return;
        }
        drawText(text, x, y, argb, true);
    }

    public void textCentered(String text, int cx, int y, int argb) {
        text(text, cx - width(text) / 2, y, argb);
    }

    public void textRight(String text, int rx, int y, int argb) {
        text(text, rx - width(text), y, argb);
    }

    public void textScaled(String text, float x, float y, int argb, float scale) {
        if (smooth) {
            // Smooth labels switch to the bold face from scale 1.2 upward.
            label(text, x, y, argb, scale, scale >= 1.2F);
            return;
        }
        argb = tint(argb);
        if (text == null || text.isEmpty() || (argb >>> 24) <= 3) return;
        shapesOff();
        glPushMatrix();
        glTranslatef(x, y, 0F);
        glScalef(scale, scale, 1F);
        game.drawText(text, 0, 0, argb, false);
        glPopMatrix();
    }

    public String fit(String text, int maxWidth, float scale) {
        if (width(text) * scale <= maxWidth) return text;
        String cut = text;
        // Drops characters until the text plus the dots fits, always keeping at least one.
        // Trailing whitespace is trimmed before the dots are added.
        while (cut.length() > 1 && (width(cut) + width("...")) * scale > maxWidth)
            cut = cut.substring(0, cut.length() - 1);
        return cut.replaceAll("\\s+$", "") + "...";
    }

    public float width(String text, float scale, boolean bold) {
        if (!smooth) return width(text) * scale;
        return (float) Math.ceil(Fonts.get(bold).width(text)) * scale;
    }

    public void label(String text, float x, float y, int argb, float scale, boolean bold) {
        argb = tint(argb);
        if (text == null || text.isEmpty() || (argb >>> 24) <= 3) return;
        if (smooth) {
            shapesOff();
            Fonts.get(bold).draw(text, x, y, scale, argb);
            return;
        }
        shapesOff();
        glPushMatrix();
        glTranslatef(x, y, 0F);
        glScalef(scale, scale, 1F);
        game.drawText(text, 0, 0, argb, false);
        glPopMatrix();
    }

    public void labelMid(String text, float x, float cy, int argb, float scale, boolean bold) {
        // Centres the 6.6-unit cap height, scaled, on cy.
        label(text, x, cy - CAP_HEIGHT * scale / 2F, argb, scale, bold);
    }

    public float tracked(String text, float x, float y, int argb, float scale, float spacing, boolean bold) {
        float cx = x;
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            // Spaces are not drawn but still advance by their width plus spacing.
            if (!ch.equals(" ")) label(ch, cx, y, argb, scale, bold);
            cx += width(ch, scale, bold) + spacing;
        }
        // Trailing spacing is not counted; empty text gives 0.
        return cx - x - (text.isEmpty() ? 0 : spacing);
    }

    public float trackedWidth(String text, float scale, float spacing, boolean bold) {
        float w = 0;
        for (int i = 0; i < text.length(); i++) w += width(text.substring(i, i + 1), scale, bold) + spacing;
        return text.isEmpty() ? 0 : w - spacing;
    }

    public String fit(String text, float maxWidth, float scale, boolean bold) {
        if (width(text, scale, bold) <= maxWidth) return text;
        String cut = text;
        float dots = width("\u2026", scale, bold);
        while (cut.length() > 1 && width(cut, scale, bold) + dots > maxWidth)
            cut = cut.substring(0, cut.length() - 1);
        return cut.replaceAll("\\s+$", "") + "\u2026";
    }

    public void item(Object stack, int x, int y) {
        if (stack == null) return;
        shapesOff();
        game.drawItem(stack, x, y);
    }

    public void icon(int u, int v, int x, int y, int w, int h, int argb) {
        shapesOff();
        game.drawIcon(u, v, x, y, w, h, argb);
    }

    public void effectIcon(int icon, int x, int y, int size) {
        shapesOff();
        game.drawEffectIcon(icon, x, y, size);
    }

    public int guiWidth() { return game.guiWidth(); }

    public int guiHeight() { return game.guiHeight(); }

    public void pushRotate(float x, float y, float radians) {
        save();
        glPushMatrix();
        glTranslatef(x, y, 0);
        glRotatef((float) Math.toDegrees(radians), 0, 0, 1);
        // Rotation does not change ts; only the origin is tracked.
        tx += x * ts; ty += y * ts;
    }

    public void push(float x, float y, float scale) {
        save();
        glPushMatrix();
        glTranslatef(x, y, 0);
        glScalef(scale, scale, 1F);
        tx += x * ts; ty += y * ts; ts *= scale;
    }

    public void pop() {
        glPopMatrix();
        if (depth > 0) {
            depth--;
            tx = stack[depth * 3]; ty = stack[depth * 3 + 1]; ts = stack[depth * 3 + 2];
        }
    }

    private void save() {
        // Holds 32 saved triples; pushes beyond that are not recorded.
        if (depth < 32) {
            stack[depth * 3] = tx;
            stack[depth * 3 + 1] = ty;
            stack[depth * 3 + 2] = ts;
            depth++;
        }
    }

    public void clip(int x, int y, int w, int h) {
        shapesOff();
        int scale = game.guiScale();
        // Maps GUI coordinates to window pixels through the translation and scale tracked by push.
        // Rotation is not tracked, so rotated clips stay axis aligned.
        float x1 = (tx + x * ts) * scale;
        float y1 = (ty + y * ts) * scale;
        float x2 = (tx + (x + Math.max(0, w)) * ts) * scale;
        float y2 = (ty + (y + Math.max(0, h)) * ts) * scale;
        glEnable(GL_SCISSOR_TEST);
        int sx = Math.round(x1);
        int sw = Math.max(0, Math.round(x2) - sx);
        int sh = Math.max(0, Math.round(y2) - Math.round(y1));
        // The GL scissor origin is at the bottom left, so y is flipped against the window height.
        int sy = game.windowHeight() - Math.round(y2);
        glScissor(sx, sy, sw, sh);
    }

    public void unclip() {
        shapesOff();
        glDisable(GL_SCISSOR_TEST);
    }
}
