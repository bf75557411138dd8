package net.landavan.welmebex.qol.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;

/**
 * The drawing surface of the HUD and the screens, over one frame's {@link GuiGraphicsExtractor}.
 * Units are GUI units; {@link #pxPerUnit} is how many window pixels one unit covers, which callers
 * keep in step with the scales they push. Colours are ARGB and faded by {@link #alpha}.
 *
 * <p>Rounded shapes are drawn as run quads at the real pixel size ({@link RunsElement}) where the
 * renderer allows it, else from baked masks ({@link ShapeCache}) or as rows of fills.
 */
public final class Draw {

    /** Draw calls issued, fills among them, and textured quads, counted for the perf readouts. */
    public static int ops;
    public static int fills;
    public static long quads;

    /** Cap height of the font, used to centre a label on a line. */
    public static final float CAP_HEIGHT = 7F;

    /**
     * -Dwelmebex.debug.menu.fills: "true" draws the menu icons as runs rather than textures.
     */
    private static final boolean FORCE_FILLS = System.getProperty("welmebex.debug.menu.fills", "").equals("true");

    private final GuiGraphicsExtractor g;
    private final Font font;
    private final boolean smooth;

    public float pxPerUnit;
    public float alpha = 1F;

    public Draw(GuiGraphicsExtractor g, Font font) {
        this(g, font, false);
    }

    public Draw(GuiGraphicsExtractor g, Font font, boolean smooth) {
        this.g = g;
        this.font = font;
        this.smooth = smooth;
        this.pxPerUnit = (float) Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        ShapeCache.tick();
    }

    /** How shapes are drawn this run, for the perf line. */
    public static String fillsMode() {
        return (RunsElement.AVAILABLE ? "runs" : "fills") + (FORCE_FILLS ? ", no textures" : "");
    }

    /** An unsmoothed copy that keeps the current alpha. */
    public Draw plain() {
        if (!smooth) return this;
        Draw d = new Draw(g, font, false);
        d.alpha = alpha;
        d.pxPerUnit = pxPerUnit;
        return d;
    }

    /** True when icons are to be drawn as runs instead of textures. */
    public boolean noTextures() {
        return FORCE_FILLS;
    }

    private int tint(int argb) {
        return alpha >= 1F ? argb : Theme.alpha(argb, alpha);
    }

    public int guiWidth() {
        return g.guiWidth();
    }

    public int guiHeight() {
        return g.guiHeight();
    }

    // --- Shapes -------------------------------------------------------------

    public void fill(int x, int y, int w, int h, int argb) {
        argb = tint(argb);
        // Checked after tint, so a fully faded colour draws nothing.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        ops++;
        fills++;
        g.fill(x, y, x + w, y + h, argb);
    }

    /** A rounded box as its rows of fills: one for the middle band, one per arc row. */
    public void spans(int x, int y, int w, int h, int radius, int argb) {
        Shapes.spans(w, h, radius, (sx, sy, sw, sh) -> fill(x + sx, y + sy, sw, sh, argb));
    }

    public void rrect(int x, int y, int w, int h, int radius, int argb) {
        int r = Shapes.radius(w, h, radius);
        if (r == 0) {
            fill(x, y, w, h, argb);
            return;
        }
        // A size seen again is baked once and then drawn as one quad.
        Identifier baked = ShapeCache.get(w, h, r);
        if (baked != null) {
            texture(baked, x, y, w, h, 0, 0, w, h, w, h, argb);
            return;
        }
        spans(x, y, w, h, r, argb);
    }

    public void surface(int x, int y, int w, int h, int radius, int argb) {
        if (w < 2 || h < 2) {
            fill(x, y, w, h, argb);
            return;
        }
        if (!runs(Shapes.RUN_FILL, x, y, w, h, fitRadius(w, h, radius), 0, argb)) rrect(x, y, w, h, radius, argb);
    }

    public void dot(int x, int y, int diameter, int argb) {
        surface(x, y, diameter, diameter, diameter / 2, argb);
    }

    /** A ring about one window pixel wide along the rounded edge. */
    public void border(int x, int y, int w, int h, int radius, int argb) {
        if (w < 4 || h < 4) return;
        runs(Shapes.RUN_RING, x, y, w, h, fitRadius(w, h, radius), 1F / Math.max(0.5F, pxPerUnit), argb);
    }

    public void softShadow(int x, int y, int w, int h, int radius, int blur, int dy, int argb) {
        if (w < 2 || h < 2) return;
        int r = fitRadius(w, h, radius);
        int n = Math.max(1, Math.min(4, blur));
        // Solves 1 - (1 - layer)^n = total, so n stacked layers add up to the requested alpha.
        float total = ((argb >>> 24) & 0xFF) / 255F;
        float layer = 1F - (float) Math.pow(1F - Math.min(0.999F, total), 1D / n);
        int color = (Math.round(layer * 255F) << 24) | (argb & 0xFFFFFF);
        for (int i = n; i >= 1; i--) {
            float grow = (float) blur * i / n;
            runs(Shapes.RUN_FILL, x - grow, y - grow + dy, w + 2 * grow, h + 2 * grow, r + grow, 0, color);
        }
    }

    public void magnifier(int x, int y, int size, int argb) {
        runs(Shapes.RUN_MAGNIFIER, x, y, size, size, 0, 0, argb);
    }

    /** A glass plate: a body that lightens towards the top and a lit rim, both baked smooth. */
    public void glass(int x, int y, int w, int h, int radius, int body, int rim) {
        int r = Shapes.radius(w, h, radius);
        if (r < 3 || w < 8 || h < 8 || w > 1200 || h > 900) {
            rrect(x, y, w, h, radius, body);
            return;
        }
        int k = Shapes.smoothScale(w, h);
        long key = ((long) w << 36) | ((long) h << 14) | ((long) r << 6) | ((long) k << 3);
        Identifier bodyId = ShapeCache.fixedSmooth(key | 5L, w * k, h * k, () -> Shapes.glassBodySmooth(w, h, r, k));
        Identifier rimId = ShapeCache.fixedSmooth(key | 6L, w * k, h * k, () -> Shapes.glassRimSmooth(w, h, r, k));
        if (bodyId == null || rimId == null) {
            rrect(x, y, w, h, radius, body);
            return;
        }
        texture(bodyId, x, y, w, h, 0, 0, w * k, h * k, w * k, h * k, body);
        texture(rimId, x, y, w, h, 0, 0, w * k, h * k, w * k, h * k, rim);
    }

    /** A circle of {@code radius} drawn with squares of {@code thickness}, centred on the origin. */
    public void ring(int radius, int thickness, boolean outline, int argb) {
        int side = Shapes.ringSize(radius, thickness);
        long key = ((long) radius << 20) | ((long) thickness << 4) | (outline ? 1 : 0);
        Identifier id = ShapeCache.fixed(key, side, side, () -> Shapes.ring(radius, thickness, outline));
        if (id != null) texture(id, -side / 2, -side / 2, side, side, 0, 0, side, side, side, side, argb);
    }

    /** A line one window pixel tall. */
    public void hairline(int x, int y, int w, int argb) {
        push(x, y, 1F);
        g.pose().scale(1F, 1F / pxPerUnit);
        try {
            fill(0, 0, w, 1, argb);
        } finally {
            pop();
        }
    }

    /** A line one window pixel wide. */
    public void vline(int x, int y, int h, int argb) {
        push(x, y, 1F);
        g.pose().scale(1F / pxPerUnit, 1F);
        try {
            fill(0, 0, 1, h, argb);
        } finally {
            pop();
        }
    }

    private static int fitRadius(int w, int h, int r) {
        return Math.max(1, Math.min(r, Math.min(w, h) / 2));
    }

    /**
     * One shape as run quads at its size in window pixels (kinds of {@link Shapes#pixelRuns}).
     * False when the renderer takes no run elements.
     */
    private boolean runs(int kind, float x, float y, float w, float h, float r, float param, int argb) {
        argb = tint(argb);
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return true;
        if (!RunsElement.AVAILABLE) return false;
        Matrix3x2f m = g.pose();
        float sx = (float) Math.hypot(m.m00(), m.m01()) * pxPerUnit;
        float sy = (float) Math.hypot(m.m10(), m.m11()) * pxPerUnit;
        // Written as a negated conjunction so NaN scales are rejected too.
        if (!(sx > 0.0001F && sy > 0.0001F)) return true;
        float s = Math.min(sx, sy);
        // The magnifier takes the pixel scale itself, a ring its stroke in pixels.
        int[] runs = Shapes.cachedRuns(kind, w * sx, h * sy, r * s, kind == Shapes.RUN_MAGNIFIER ? s : s * param);
        ops++;
        Matrix3x2f pose = new Matrix3x2f(m).translate(x, y).scale(1F / sx, 1F / sy);
        return RunsElement.submit(g, pose, runs, (int) Math.ceil(w * sx), (int) Math.ceil(h * sy), argb);
    }

    /** Runs made for {@code px} window pixels a side, drawn at x, y. */
    public boolean runsAt(float x, float y, int px, int[] runs, int argb) {
        ops++;
        Matrix3x2f pose = new Matrix3x2f(g.pose()).translate(x, y).scale(1F / pxPerUnit);
        return RunsElement.submit(g, pose, runs, px, px, tint(argb));
    }

    // --- Images -------------------------------------------------------------

    /** A region of a texture at a fractional position and size. */
    public void image(Identifier texture, float x, float y, float w, float h, float u, float v,
                      int regionW, int regionH, int texW, int texH, int argb) {
        push(x, y, 1F);
        g.pose().scale(w / Math.max(1, regionW), h / Math.max(1, regionH));
        try {
            texture(texture, 0, 0, regionW, regionH, Math.round(u), Math.round(v), regionW, regionH, texW, texH, argb);
        } finally {
            pop();
        }
    }

    public void texture(Identifier texture, int x, int y, int w, int h, int u, int v,
                        int regionW, int regionH, int texW, int texH, int argb) {
        argb = tint(argb);
        if (texture == null || w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        ops++;
        quads++;
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w, h, regionW, regionH, texW, texH, argb);
    }

    /** A sprite of the game's GUI atlas. */
    public void sprite(Identifier sprite, int x, int y, int w, int h) {
        sprite(sprite, x, y, w, h, 0xFFFFFFFF);
    }

    public void sprite(Identifier sprite, int x, int y, int w, int h, int argb) {
        argb = tint(argb);
        if ((argb >>> 24) == 0) return;
        ops++;
        quads++;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, w, h, argb);
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        ops++;
        g.item(stack, x, y);
    }

    // --- Text ---------------------------------------------------------------

    /** Identifies the font in use, so cached text widths are measured again when it changes. */
    public int fontId() {
        return System.identityHashCode(font);
    }

    private Component styled(String text, boolean bold) {
        return bold ? Component.literal(text).withStyle(ChatFormatting.BOLD) : Component.literal(text);
    }

    public int width(String text) {
        return font.width(text);
    }

    public float width(String text, float scale, boolean bold) {
        return font.width(styled(text, bold)) * scale;
    }

    public void component(Component text, int x, int y, int argb, boolean shadow) {
        argb = tint(argb);
        // Text with alpha of 3 or less is skipped.
        if (text == null || (argb >>> 24) <= 3) return;
        ops++;
        g.text(font, text, x, y, argb, shadow);
    }

    public void text(String text, int x, int y, int argb) {
        label(text, x, y, argb, 1F, false);
    }

    public void textShadow(String text, int x, int y, int argb) {
        if (text == null || text.isEmpty()) return;
        component(Component.literal(text), x, y, argb, true);
    }

    public void textScaled(String text, float x, float y, int argb, float scale) {
        // Large text switches to the bold face, as the labels do.
        label(text, x, y, argb, scale, smooth && scale >= 1.2F);
    }

    public void label(String text, float x, float y, int argb, float scale, boolean bold) {
        if (text == null || text.isEmpty()) return;
        push(x, y, scale);
        try {
            component(styled(text, bold), 0, 0, argb, false);
        } finally {
            pop();
        }
    }

    /** A label whose capitals are centred on {@code cy}. */
    public void labelMid(String text, float x, float cy, int argb, float scale, boolean bold) {
        label(text, x, cy - CAP_HEIGHT * scale / 2F, argb, scale, bold);
    }

    /** Letters set {@code spacing} apart; returns the width drawn. */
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

    /** The text cut with "..." to fit {@code maxWidth} at {@code scale}. */
    public String fit(String text, int maxWidth, float scale) {
        if (width(text) * scale <= maxWidth) return text;
        String cut = text;
        while (cut.length() > 1 && (width(cut) + width("...")) * scale > maxWidth)
            cut = cut.substring(0, cut.length() - 1);
        return cut.replaceAll("\\s+$", "") + "...";
    }

    /** The text cut with an ellipsis to fit {@code maxWidth} at {@code scale}. */
    public String fit(String text, float maxWidth, float scale, boolean bold) {
        if (width(text, scale, bold) <= maxWidth) return text;
        String cut = text;
        float dots = width("\u2026", scale, bold);
        while (cut.length() > 1 && width(cut, scale, bold) + dots > maxWidth)
            cut = cut.substring(0, cut.length() - 1);
        return cut.replaceAll("\\s+$", "") + "\u2026";
    }

    // --- Transform and clip ---------------------------------------------------

    public void push(float x, float y, float scale) {
        g.pose().pushMatrix().translate(x, y).scale(scale);
    }

    public void pushRotate(float x, float y, float radians) {
        g.pose().pushMatrix().translate(x, y).rotate(radians);
    }

    public void pop() {
        g.pose().popMatrix();
    }

    /** Limits drawing to the box, in the current units. */
    public void clip(int x, int y, int w, int h) {
        g.enableScissor(x, y, x + Math.max(0, w), y + Math.max(0, h));
    }

    public void unclip() {
        g.disableScissor();
    }
}
