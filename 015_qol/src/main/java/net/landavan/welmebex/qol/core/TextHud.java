package net.landavan.welmebex.qol.core;

import java.util.Arrays;
import java.util.List;

import net.landavan.welmebex.qol.ui.Draw;
import net.minecraft.client.Minecraft;

/**
 * A HUD element that lays out a handful of short text lines on an optional
 * background plate. Subclasses only say what the lines are (label, value);
 * this class sizes and paints the box.
 *
 * <p>Each line is a label drawn in the accent color followed by its value.
 * Measured widths are cached and only recomputed when the lines change. In
 * the preview (the HUD editing screen) {@link #lines} is called with
 * {@code preview = true}.
 */
public abstract class TextHud extends HudModule {

    private static final int PAD_X = 5;
    private static final int PAD_Y = 4;
    private static final int LINE_H = 10;

    private List<String[]> lines = List.of();
    private int[] labelW = new int[0];
    private int[] valueW = new int[0];
    private int totalW;
    private int totalH;

    protected TextHud(String id, String name, String description, Category category, String icon,
                      boolean enabledByDefault, float defaultX, float defaultY) {
        super(id, name, description, category, icon, enabledByDefault, defaultX, defaultY);
    }

    /**
     * The lines to show as {@code {label, value}} pairs; an empty label draws
     * the value alone.
     */
    protected abstract List<String[]> lines(Minecraft mc, boolean preview);

    // Re-resolving and re-measuring every line is the expensive part, so the
    // lines are fetched at most every REFRESH_NS (or when the preview flag or
    // font changes), and only re-measured when they actually differ.
    private long refreshedAt;
    private boolean refreshedPreview;
    private int refreshedFont = -1;
    /**
     * 50 ms, so the lines are fetched at most about 20 times a second.
     */
    private static final long REFRESH_NS = 50_000_000L;

    private void refresh(Draw d, boolean preview) {
        long now = System.nanoTime();
        // Reuses the cached lines only while the preview flag, the font and the 50 ms window all
        // still hold.
        if (preview == refreshedPreview && now - refreshedAt < REFRESH_NS
                && refreshedFont == d.fontId()) {
            return;
        }
        refreshedAt = now;
        refreshedPreview = preview;
        boolean fontChanged = refreshedFont != d.fontId();
        refreshedFont = d.fontId();

        List<String[]> fresh = lines(Minecraft.getInstance(), preview);
        // Equal lines under the same font keep the cached widths; the length check also requires
        // the width arrays to match the line count.
        if (!fontChanged && same(fresh, lines) && labelW.length == fresh.size()) {
            return;
        }
        lines = fresh;
        labelW = new int[fresh.size()];
        valueW = new int[fresh.size()];
        int widest = 0;
        for (int i = 0; i < fresh.size(); i++) {
            String[] line = fresh.get(i);
            labelW[i] = line[0].isEmpty() ? 0 : d.width(line[0]);
            valueW[i] = d.width(line[1]);
            // The 4 px gap appears only when a label is present. Example: label 20, value 30 gives
            // 54, so totalW is 64.
            widest = Math.max(widest, (labelW[i] == 0 ? 0 : labelW[i] + 4) + valueW[i]);
        }
        // Padding on both sides; the height drops one pixel off the last line.
        totalW = fresh.isEmpty() ? 0 : widest + PAD_X * 2;
        // Example: three lines give 3 * 10 + 8 - 1 = 37.
        totalH = fresh.isEmpty() ? 0 : fresh.size() * LINE_H + PAD_Y * 2 - 1;
    }

    private static boolean same(List<String[]> a, List<String[]> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!java.util.Arrays.equals(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int width(Draw d, boolean preview) {
        refresh(d, preview);
        return totalW;
    }

    @Override
    public int height(Draw d, boolean preview) {
        // Does not refresh, so width must be called before height each frame or the size is from
        // the previous refresh.
        return totalH;
    }

    @Override
    public void draw(Draw d, boolean preview) {
        // Draws whatever the last refresh stored; nothing is fetched here.
        if (lines.isEmpty()) {
            return;
        }
        if (background.value) {
            plate(d, 0, 0, totalW, totalH, PAD_Y);
        }
        int y = PAD_Y;
        int accentArgb = accent.argb();
        for (int i = 0; i < lines.size(); i++) {
            String[] line = lines.get(i);
            int x = PAD_X;
            if (labelW[i] != 0) {
                d.textShadow(line[0], x, y, accentArgb);
                x += labelW[i] + 4;
            }
            d.textShadow(line[1], x, y, 0xFFF2F3F5);
            y += LINE_H;
        }
    }
}
