package net.landavan.welmebex.qol.ui;

import java.util.List;
import java.util.Locale;

import net.landavan.welmebex.qol.core.QolConfig;
import net.landavan.welmebex.qol.modules.ItemCatalog;
import net.landavan.welmebex.qol.modules.ItemSlots;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Picks which items an {@link ItemSlots} module shows and in what order.
 * <p>The panel has three sections: the shown items, a quick-add row and a searchable grid of all items. The whole panel scrolls as one.
 * The filtered list is recomputed only when the search changes, and only grid rows inside the viewport are drawn.</p>
 */
public final class ItemPickerScreen extends QolScreen {

    /**
     * Tiles are T = 26 pixels on a STEP = 30 pitch, leaving a 4 pixel gap.
     */
    private static final int T = 26;
    private static final int STEP = 30;

    private final ItemSlots module;

    private String search = "";
    /** The query {@link #filtered} was built for, to recompute it only when it changes. The raw query, not the trimmed form. */
    private String filteredFor;
    private List<ItemCatalog.Listed> filtered = List.of();
    /** Actual and target scroll; input moves the target and each frame eases the actual value toward it. */
    private float scroll, scrollTarget;
    private float maxScroll;
    /** Search-grid top in unscrolled content coordinates, for "search started, show the first match". */
    private float gridOffset;
    /** One-shot request to scroll to the search grid after the query changed. */
    private boolean jumpToGrid;
    private float openT;
    private String hoverText = "";

    public ItemPickerScreen(Screen parent, ItemSlots module) {
        super("Choose items", parent);
        this.module = module;
    }

    @Override
    protected boolean wantsTextInput() {
        return true;
    }

    @Override
    protected void draw(Draw d, float dt) {
        hoverText = "";
        // The open animation takes 0.18 seconds and holds at 1.
        openT = Math.min(1f, openT + dt / 0.18f);
        float e = Theme.ease(openT);

        drawWindow(d, e);
    }

    private void drawWindow(Draw d, float e) {
        int sw = width, sh = height;
        boolean blur = blurOn();
        d.fill(0, 0, sw, sh, Theme.alpha(blur ? 0x4006060A : 0x8006060A, e));

        int[] size = windowCanvas(d, 648, 362, e);
        int pw = size[0], ph = size[1];
        int px = 0, py = 0;

        // Alpha is reset and the canvas ended in the finally block, so nothing later is left faded
        // or inside the canvas if drawing throws.
        d.alpha = e;
        try {
            Ui.window(d, px, py, pw, ph, blur);
            header(d, px, py, pw);
            body(d, px + 2, py + 42, pw - 4, ph - 42 - 22);

            d.hairline(px + 14, py + ph - 22, pw - 28, 0x0DFFFFFF);
            // the footer shows the hovered tile's name, or a hint when nothing is hovered.
            String footer = hoverText.isEmpty()
                    ? "Click to add or remove. Use the arrows on a shown item to change the order."
                    : hoverText;
            d.labelMid(d.fit(footer, pw - 28, 0.64f, false), px + 14, py + ph - 11,
                    hoverText.isEmpty() ? 0xFF767A85 : 0xFFA3A7B2, 0.64f, false);
        } finally {
            d.alpha = 1f;
            endCanvas(d);
        }
    }

    private void header(Draw d, int px, int py, int pw) {
        d.label("Choose items", px + 16, py + 13, 0xFFECEEF2, 1.2f, true);
        int n = module.keys().size();
        d.label(n == 1 ? "1 item shown" : n + " items shown", px + 16, py + 26, 0xFFA3A7B2, 0.64f, false);

        int dw = 50;
        int dx = px + pw - 16 - dw;
        float dh = anim("done", hover(dx, py + 13, dw, 18));
        Ui.button(d, dx, py + 13, dw, 18, "Done", dh, true, false, 0.74f);
        region(dx, py + 13, dw, 18, this::back, null);

        // The search box stays between 80 and 190 pixels wide.
        int fw = Math.max(80, Math.min(190, pw / 2 - 40));
        int fx = dx - 8 - fw;
        float sh = anim("search", hover(fx, py + 13, fw, 18) || !search.isEmpty());
        int clear = Ui.search(d, fx, py + 13, fw, 18, search, "Search all items", sh);
        // The clear region exists only when Ui.search reports a clear button, that is, a
        // non-negative x.
        if (clear >= 0) region(clear - 3, py + 13, 16, 18, () -> {
            search = "";
            jumpToGrid = true;
        }, null);
    }

    private void body(Draw d, int px, int top, int pw, int h) {
        // Tiles that fit satisfy n * STEP - 4 <= pw - 28. Example: pw 644 gives 620 / 30 = 20 per
        // row, and never fewer than 1.
        int perRow = Math.max(1, (pw - 28 + 4) / STEP);
        int x0 = px + 14;

        // after the query changed, scroll to the grid, or back to the top when the search was cleared.
        if (jumpToGrid) {
            jumpToGrid = false;
            scrollTarget = search.isEmpty() ? 0 : gridOffset;
        }
        // The target is clamped every frame, since maxScroll from the last frame may have shrunk.
        scrollTarget = Math.max(0f, Math.min(maxScroll, scrollTarget));
        // Each frame covers 30% of the remaining distance, so the easing speed depends on the
        // frame rate.
        scroll += (scrollTarget - scroll) * 0.30f;

        beginClip(d, px + 8, top, pw - 16, h);
        int y = top - Math.round(scroll);

        Ui.section(d, "SHOWN, LEFT TO RIGHT", x0, y + 2);
        y += 12;
        List<String> keys = module.keys();
        if (keys.isEmpty()) {
            d.labelMid("Nothing yet. Pick items below.", x0, y + 13, 0xFFA3A7B2, 0.76f, false);
            y += 30;
        } else {
            for (int i = 0; i < keys.size(); i++) {
                int cx = x0 + (i % perRow) * STEP;
                int cy = y + (i / perRow) * STEP;
                strip(d, i, cx, cy);
            }
            // Rounds up: 21 items at 20 per row take 2 rows.
            y += ((keys.size() + perRow - 1) / perRow) * STEP;
        }
        y += 4;

        Ui.section(d, "QUICK ADD", x0, y + 2);
        y += 12;
        int q = 0;
        for (String key : ItemCatalog.QUICK) {
            ItemCatalog.Def def = ItemCatalog.resolve(key);
            // Keys that do not resolve are skipped and take no cell, because q counts only drawn
            // tiles.
            if (def == null) continue;
            int tx = x0 + (q % perRow) * STEP;
            int ty = y + (q / perRow) * STEP;
            tile(d, tx, ty, def.icon(), module.has(key), def.label() + "  (" + key + ")");
            region(tx, ty, T, T, () -> module.toggle(key), null);
            q++;
        }
        y += ((q + perRow - 1) / perRow) * STEP + 4;

        // the grid is drawn by rows, and only rows that overlap the viewport.
        updateFilter();
        // Adding the scroll back gives an unscrolled offset. The 2 pixels keep the section label
        // in view when jumping to it.
        gridOffset = y + Math.round(scroll) - top - 2;
        Ui.section(d, "ALL ITEMS" + (search.isEmpty() ? "" : "  ·  " + filtered.size() + " FOUND"), x0, y + 2);
        y += 12;
        if (filtered.isEmpty()) {
            // an unloaded catalogue and a query without matches get different messages.
            String none = ItemCatalog.all().isEmpty()
                    ? "The item list is not ready yet. Open this in a world."
                    : "No items match \"" + search + "\"";
            d.labelMid(none, x0, y + 10, 0xFFA3A7B2, 0.76f, false);
            y += 30;
        } else {
            int rows = (filtered.size() + perRow - 1) / perRow;
            for (int r = 0; r < rows; r++) {
                int ty = y + r * STEP;
                // a row entirely above or below the viewport is skipped with all of its cells.
                if (ty + T < top || ty > top + h) continue;
                for (int c = 0; c < perRow; c++) {
                    int i = r * perRow + c;
                    if (i >= filtered.size()) break;
                    ItemCatalog.Listed l = filtered.get(i);
                    int tx = x0 + c * STEP;
                    tile(d, tx, ty, l.item(), module.has(l.key()), l.name() + "  (" + l.key() + ")");
                    region(tx, ty, T, T, () -> module.toggle(l.key()), null);
                }
            }
            y += rows * STEP;
        }
        endClip(d);

        // This is the content height without scroll. The maxScroll found here is applied when
        // clamping on the next frame.
        float content = (y + Math.round(scroll)) - top;
        maxScroll = Math.max(0, content - h + 4);
        Ui.scrollbar(d, px + pw - 10, top, h, scroll, maxScroll, anim("scrollbar", hover(px, top, pw, h)));
    }

    /** Recomputes {@link #filtered} only when the query changed, so an unchanged frame does not pass over the catalogue. */
    private void updateFilter() {
        if (search.equals(filteredFor)) return;
        filteredFor = search;
        // Only the name side is lowercased here; the key is matched as it stands. An empty query
        // returns the whole catalogue, uncapped.
        String needle = search.trim().toLowerCase(Locale.ROOT);
        List<ItemCatalog.Listed> all = ItemCatalog.all();
        filtered = needle.isEmpty() ? all
                // search results are capped at 600 matches.
                : all.stream().filter(l -> l.lower().contains(needle) || l.key().contains(needle)).limit(600).toList();
    }

    /** One cell of the shown strip: the item, and on hover the arrows used to move it and the cross used to remove it. */
    private void strip(Draw d, int index, int x, int y) {
        ItemCatalog.Def def = module.def(index);
        if (def == null) return;
        tile(d, x, y, def.icon(), true, def.label() + "  (" + def.key() + ")");
        // Clicking the tile removes this entry. The arrow regions below are added only while it is
        // hovered.
        region(x, y, T, T, () -> module.remove(index), null);

        if (hover(x, y, T, T)) {
            int cy = y + T - 10;
            d.surface(x + 1, cy, 24, 9, 4, 0xF00B0C10);
            // The arrow at either end of the strip is greyed, since it cannot move further.
            d.labelMid("‹", x + 4, cy + 4.5f, index > 0 ? 0xFFECEEF2 : 0xFF767A85, 0.80f, true);
            d.labelMid("×", x + (T - d.width("×", 0.75f, true)) / 2f, cy + 4.5f, 0xFFF87171, 0.75f, true);
            d.labelMid("›", x + T - 4 - d.width("›", 0.80f, true), cy + 4.5f,
                    index < module.keys().size() - 1 ? 0xFFECEEF2 : 0xFF767A85, 0.80f, true);
            region(x + 1, cy, 9, 9, () -> module.move(index, -1), null);
            region(x + T - 10, cy, 9, 9, () -> module.move(index, 1), null);
        }
    }

    private void tile(Draw d, int x, int y, Item item, boolean selected, String label) {
        boolean h = hover(x, y, T, T);
        if (h) hoverText = label;
        float hv = h ? 1 : 0;
        Ui.card(d, x, y, T, T, 5,
                Theme.mix(0x0BFFFFFF, 0x14FFFFFF, hv),
                selected ? Theme.alpha(0xFFFF8A2A, 0.9f) : Theme.mix(0x12FFFFFF, 0x2EFFFFFF, hv));

        ItemStack s = ItemCatalog.stack(item);
        if (s != null) d.item(s, x + 5, y + 5);
        else d.labelMid("?", x + T / 2f - 2, y + T / 2f, 0xFFA3A7B2, 0.9f, true);

        if (selected) d.dot(x + T - 8, y + 3, 5, 0xFFFF8A2A);
    }

    @Override
    protected boolean scrolled(double x, double y, double amount) {
        // One wheel unit scrolls one tile pitch, and a positive amount scrolls up.
        scrollTarget = Math.max(0f, Math.min(maxScroll, scrollTarget - (float) amount * STEP));
        return true;
    }

    @Override
    protected boolean key(KeyEvent event) {
        if (event.isEscape()) {
            back();
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {
            // The whole last code point is removed, so a surrogate pair is never split.
            search = search.substring(0, search.offsetByCodePoints(search.length(), -1));
            jumpToGrid = true;
            return true;
        }
        return false;
    }

    @Override
    protected void typed(int codepoint) {
        // Control characters and DEL are ignored. The 24 limit counts UTF-16 chars, not code
        // points.
        if (codepoint >= ' ' && codepoint != 127 && search.length() < 24) {
            search += new String(Character.toChars(codepoint));
            jumpToGrid = true;
        }
    }

    @Override
    public void removed() {
        // Toggles change the module, so the config is offered a save as the picker closes.
        QolConfig.saveIfDue(true);
        super.removed();
    }
}
