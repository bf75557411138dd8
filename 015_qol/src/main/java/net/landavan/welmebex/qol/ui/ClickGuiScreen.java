/*
 * Draws a full-screen utilities menu each frame: a sidebar of category filters beside either a
 * filtered, scrolling grid of module cards or one module's settings list. Each draw call rebuilds
 * the layout from the window size, registers click regions and gathers slider hit boxes, which
 * pressed, dragged and released then use to drag sliders. The category filter, All/On/Off chip,
 * search text, open module and key being recorded stay in fields across frames, and showPage
 * resets scroll and key capture whenever the page changes. Keys go first to key capture; then
 * Escape steps from settings to grid to closing, and typed characters edit the search only on the
 * grid. Setting edits mark the config dirty, and removed() asks it to save.
 */
package net.landavan.welmebex.qol.ui;

import com.mojang.blaze3d.platform.InputConstants;

import net.landavan.welmebex.qol.QolClientMod;
import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.QolConfig;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/**
 * The utilities menu: a sidebar of categories beside a grid of module cards.
 * The right column turns into a module's controls when one is opened.
 */
public final class ClickGuiScreen extends QolScreen {

    /**
     * Layout constants in canvas pixels: sidebar width, left edge of the main column, top of the
     * scrolled content, card height, gap between cards and settings row height.
     */
    private static final int SIDE_W = 124, MX = 137, TOP = 44, CARD_H = 42, GAP = 5, ROW_H = 24;
    private static final String[] SHOW = { "All", "On", "Off" };

    /**
     * Default canvas size, replaced on every frame by the size windowCanvas returns.
     */
    private int cw = 648, ch = 362;
    private int mr;                 // main-column right edge
    /**
     * foot is the y of the hint footer line, 20 above the canvas bottom; bottom is 5 above that
     * and is the lower edge for scrolled content.
     */
    private int foot, bottom;

    private Category filter;        // null = all
    /**
     * 0 shows all modules, 1 only enabled ones and 2 only disabled ones, as visible() tests.
     */
    private int show;               // index into SHOW
    private String search = "";
    private Module open;            // non-null = settings page
    /**
     * scroll is the drawn offset and eases toward scrollTarget, which the wheel sets; maxScroll is
     * recomputed by each grid or settings draw, so clamping uses the last frame's layout.
     */
    private float scroll, scrollTarget, maxScroll;
    private float openT;            // 0 → 1 open animation
    private Module listening;       // module whose key is being recorded
    private Setting.Slider dragging;
    /**
     * Left x and width of the dragged slider's track, copied at press time so later drags map the
     * pointer onto the same track.
     */
    private float dragX, dragW;

    /**
     * Track position of a slider as drawn, recorded so pressed() can hit-test it in canvas
     * coordinates; y is the row's top.
     */
    private record SliderHit(Setting.Slider slider, float x, float y, float w) {
    }

    /**
     * Cleared at the start of every draw and refilled only for slider rows inside the clip, so
     * presses test exactly what was last drawn.
     */
    private final java.util.List<SliderHit> sliderHits = new java.util.ArrayList<>();

    public ClickGuiScreen(Screen parent) {
        super("WelmeBex Utilities", parent);
    }

    /**
     * Opens directly on a module's settings page; when the parent is the HUD editor, Escape then
     * closes the menu instead of going to the grid.
     */
    public ClickGuiScreen(Screen parent, Module open) {
        this(parent);
        this.open = open;
    }

    /** Opens the menu over whatever is currently on screen. */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        // The screen that is showing becomes the parent, which back() can return to.
        mc.setScreenAndShow(new ClickGuiScreen(mc.gui.screen()));
    }

    @Override
    protected boolean wantsTextInput() {
        // Text input is wanted only on the grid while no key is being recorded, the same condition
        // typed() checks.
        return open == null && listening == null;
    }

    @Override
    protected void draw(Draw d, float dt) {
        sliderHits.clear();
        // openT reaches 1 after 0.20 seconds of frame time; with dt 0.05 it gains 0.25 per frame
        // and finishes in four frames.
        openT = Math.min(1f, openT + dt / 0.20f);
        float e = Theme.ease(openT);

        int sw = width, sh = height;
        boolean blur = blurOn();
        // The backdrop is darker without blur (alpha 0x80 against 0x40) and fades in with the open
        // animation.
        d.fill(0, 0, sw, sh, Theme.alpha(blur ? 0x4006060A : 0x8006060A, e));

        // Fit the canvas to the window.
        int[] size = windowCanvas(d, 648, 362, e);
        cw = size[0];
        ch = size[1];
        mr = cw - 13;
        foot = ch - 20;
        bottom = foot - 5;

        d.alpha = e;
        try {
            Ui.window(d, 0, 0, cw, ch, blur);
            sidebar(d);

            // Scroll glides toward its target.
            scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
            // Covers a share of the remaining distance each frame, about 26% at dt 0.016; the
            // factor is capped at 1 so a long frame snaps to the target instead of overshooting.
            scroll += (scrollTarget - scroll) * Math.min(1f, dt * 16f);

            // A page change slides the new page in from the right as it
            // fades in.
            float page = Theme.ease(anim("page", 1f, 9f));
            // The offset is 8 px right after a page change and 0 once settled; showPage restarts
            // the "page" animation at 0.
            int offset = Math.round((1f - page) * 8f);
            d.alpha = e * page;

            if (open != null) {
                settingsPage(d, open, offset);
            } else {
                grid(d, offset);
            }
        } finally {
            // Runs in finally so that an exception while drawing still restores alpha and ends the
            // canvas for later drawing.
            d.alpha = 1f;
            endCanvas(d);
        }
    }

    // ---- sidebar ----

    private void sidebar(Draw d) {
        int sw = SIDE_W, sh = ch;
        // The surface runs 18 px past the sidebar and is clipped at its edge, so the right end of
        // that shape falls outside and the panel meets the divider line straight.
        d.clip(0, 0, sw, sh);
        d.surface(0, 0, sw + 18, sh, 9, 0x38000000);
        d.unclip();
        d.vline(sw, 0, sh, 0x0FFFFFFF);

        // When Ui.logo reports false, an orange square with a centred letter is drawn in its
        // place.
        if (!Ui.logo(d, 11, 11.5f, 19)) {
            d.surface(11, 11, 19, 19, 5, 0xFFFF8A2A);
            d.labelMid("E", 11 + (19 - d.width("E", .9f, true)) / 2f, 20.5f, 0xFF1A1206, .9f, true);
        }
        d.labelMid("WelmeBex", 36, 16.5f, 0xFFECEEF2, .89f, true);
        d.tracked("UTILITIES", 36, 23.086f, 0xFF767A85, .58f, 1.1f, false);

        d.tracked("CATEGORIES", 12, 45.086f, 0xFF767A85, .58f, .9f, false);
        int ny = 55;
        // nav returns the next y; each row is 19 tall plus 1 gap, so rows step by 20 from y 55.
        ny = nav(d, null, "All Mods", ny);
        for (Category c : Category.values()) {
            ny = nav(d, c, c.label, ny);
        }

        // Pinned to the footer: the HUD editor.
        int by = ch - 42;
        // Pinned 42 px above the canvas bottom, whatever the number of categories.
        float bh = anim("btn:hud", hover(7, by, 110, 19));
        Ui.button(d, 7, by, 110, 19, "Edit HUD", bh, false, false, .72f);
        region(7, by, 110, 19, () -> Minecraft.getInstance().setScreenAndShow(new HudEditorScreen(this)), null);

        // The hint names the menu key's current binding and is truncated to 104 px.
        String menuKey = QolClientMod.menuKey().getTranslatedKeyMessage().getString();
        d.labelMid(d.fit(menuKey + " closes the menu", 104, .61f, false), 10, ch - 13.5f, 0xFF767A85, .61f, false);
    }

    /**
     * A null category is the All Mods row; a click sets the filter and goes back to the grid
     * through showPage(null), closing any settings page.
     */
    private int nav(Draw d, Category category, String name, int y) {
        int nx = 7, nw = 110, nh = 19;
        boolean sel = filter == category;
        // Animation keys use the row label, so two rows with the same label would share their
        // hover and selection state.
        float hv = anim("nav:" + name, hover(nx, y, nw, nh));
        float sl = anim("navsel:" + name, sel);
        // Hover is faded out by the selection amount, so a selected row shows only the selection
        // fill.
        float hm = hv * (1f - sl);
        if (hm > .01f) {
            d.surface(nx, y, nw, nh, 5, Theme.alpha(0x0AFFFFFF, hm));
        }
        if (sl > .01f) {
            d.surface(nx, y, nw, nh, 5, Theme.alpha(0x12FFFFFF, sl));
        }
        d.labelMid(name, nx + 6, y + nh / 2f, Theme.mix(0xFFC0C3CC, 0xFFFFFFFF, Math.max(sl, hv * .6f)), .75f, sl > .5f);
        // The badge counts every module in the category, enabled or not.
        String count = String.valueOf(count(category, false));
        float s = .67f;
        d.labelMid(count, nx + nw - 6 - d.width(count, s, sl > .5f), y + nh / 2f, Theme.mix(0xFF767A85, 0xFFFF8A2A, sl), s, sl > .5f);
        region(nx, y, nw, nh, () -> {
            filter = category;
            showPage(null);
        }, null);
        return y + nh + 1;
    }

    // ---- grid ----

    private static int count(Category category, boolean activeOnly) {
        // Counts modules from ModuleManager.all(); a null category matches every module, and
        // activeOnly skips disabled ones.
        int n = 0;
        for (Module m : ModuleManager.all()) {
            if (category != null && m.category != category) {
                continue;
            }
            if (activeOnly && !m.isEnabled()) {
                continue;
            }
            n++;
        }
        return n;
    }

    private void showPage(Module module) {
        // Every page switch drops key capture, jumps scroll to 0 immediately and restarts the page
        // slide-in.
        open = module;
        listening = null;
        scroll = scrollTarget = 0;
        setAnim("page", 0);
    }

    private java.util.List<Module> visible() {
        // The query is trimmed and lowercased with ROOT locale and matched as a substring of name,
        // description or category label; an empty query matches every module.
        String q = search.trim().toLowerCase(java.util.Locale.ROOT);
        java.util.List<Module> out = new java.util.ArrayList<>();
        for (Module m : ModuleManager.all()) {
            if (filter != null && m.category != filter) {
                continue;
            }
            // && binds tighter than ||: On hides disabled modules and Off hides enabled ones.
            if (show == 1 && !m.isEnabled() || show == 2 && m.isEnabled()) {
                continue;
            }
            if (!q.isEmpty() && !m.name.toLowerCase(java.util.Locale.ROOT).contains(q)
                    && !m.description.toLowerCase(java.util.Locale.ROOT).contains(q)
                    && !m.category.label.toLowerCase(java.util.Locale.ROOT).contains(q)) {
                continue;
            }
            out.add(m);
        }
        return out;
    }

    private void grid(Draw d, int offset) {
        // On the grid the page slide offset moves content down; the settings page moves it right
        // instead.
        int page = offset;
        String title = filter == null ? "All Mods" : filter.label;
        d.labelMid(title, MX, TOP - 25.25f + page, 0xFFECEEF2, 1.22f, true);
        d.labelMid(count(filter, true) + " of " + count(filter, false) + " switched on", MX, TOP - 13.5f + page, 0xFFA3A7B2, .69f, false);

        // Search, then the All/On/Off filter as chips.
        int sx = mr - 115, sy = TOP - 30 + page, sw = 115;
        float sh = anim("search", hover(sx, sy, sw, 18) || !search.isEmpty());
        // A negative result means no clear button was drawn; otherwise it is the clear glyph's x,
        // and a 16 px region around it empties the search.
        int sClear = Ui.search(d, sx, sy, sw, 18, search, "Search mods", sh);
        if (sClear >= 0) {
            region(sClear - 3, sy, 16, 18, () -> {
                search = "";
            }, null);
        }
        float s = .69f;
        int cx = sx - 8;
        // Walks backward so "Off" ends up rightmost; each chip is its text width plus 13, with 3
        // px between chips.
        for (int i = SHOW.length - 1; i >= 0; i--) {
            int w = Math.round(d.width(SHOW[i], s, false)) + 13;
            cx -= w;
            int index = i;
            Ui.chip(d, cx, TOP - 29 + page, w, 16, SHOW[i], anim("chip:" + i, show == i), anim("chiph:" + i, hover(cx, TOP - 29 + page, w, 16)), s);
            region(cx, TOP - 29 + page, w, 16, () -> {
                show = index;
                scrollTarget = 0;
            }, null);
            cx -= 3;
        }

        // Hint footer names the two ways in; the dots glyph is the same
        // "open settings" button each card has.
        footer(d, "Click a card to switch it on or off  \u00b7  Right click or", " for settings");

        java.util.List<Module> modules = visible();
        if (modules.isEmpty()) {
            maxScroll = 0;
            // Search text takes priority in the empty-state message; otherwise the On filter gets
            // its own line and the rest get the "every mod is switched on" line.
            String msg = !search.isEmpty() ? "No mods match \u201c" + search + "\u201d"
                    : show == 1 ? "No mods are switched on here." : "Every mod here is switched on.";
            d.labelMid(msg, MX + (mr - MX - d.width(msg, .75f, false)) / 2f, TOP + page + 40, 0xFFA3A7B2, .75f, false);
            return;
        }

        int mainW = mr - MX;
        // At the default width mainW is 635 - 137 = 498, giving 3 columns of (498 - 10) / 3 ≈
        // 162.7 px.
        int cols = mainW >= 440 ? 3 : mainW >= 220 ? 2 : 1;
        float colW = (mainW - GAP * (cols - 1)) / (float) cols;
        // Ceiling division: 7 modules in 3 columns make 3 rows, so content is 3 * 47 - 5 = 136 px.
        int rows = (modules.size() + cols - 1) / cols;
        int content = rows * (CARD_H + GAP) - GAP;
        // Content height minus the visible band; at the default size the band is 337 - 44 = 293,
        // so 136 px of content gives 0.
        maxScroll = Math.max(0, content - (bottom - (TOP + page)));

        beginClip(d, MX - 2, TOP + page, mainW + 4, bottom - (TOP + page));
        for (int i = 0; i < modules.size(); i++) {
            int col = i % cols;
            // Both edges are rounded from the float column position, so rounding errors do not
            // build up across columns.
            int x0 = MX + Math.round(col * (colW + GAP));
            int x1 = MX + Math.round(col * (colW + GAP) + colW);
            int y = TOP + page + (i / cols) * (CARD_H + GAP) - Math.round(scroll);
            // Cards wholly above or below the band are neither drawn nor given click regions.
            if (y + CARD_H < TOP + page || y > bottom) {
                continue; // outside the clip
            }
            card(d, modules.get(i), x0, y, x1 - x0, CARD_H);
        }
        endClip(d);
        Ui.scrollbar(d, mr + 5, TOP + page, bottom - (TOP + page), scroll, maxScroll,
                anim("scrollbar", hover(MX, TOP + page, mainW + 10, bottom - (TOP + page))));
    }

    private void footer(Draw d, String a, String b) {
        // If b is null or the full hint plus 14 px for the dots glyph will not fit, only a is
        // shown, truncated; otherwise a, the dots and b are laid out in a row.
        d.hairline(MX, foot, mr - MX, 0x0DFFFFFF);
        float s = .64f;
        float y = foot + 10.5f;
        if (b == null || d.width(a + b, s, false) + 14 > mr - MX) {
            d.labelMid(d.fit(a, mr - MX, s, false), MX, y, 0xFF767A85, s, false);
            return;
        }
        float wa = d.width(a, s, false);
        d.labelMid(a, MX, y, 0xFF767A85, s, false);
        Ui.dots(d, MX + wa + 6.5f, y, Theme.alpha(0xFF767A85, .85f));
        d.labelMid(b, MX + wa + 11, y, 0xFF767A85, s, false);
    }

    private void card(Draw d, Module m, int x, int y, int w, int h) {
        float hv = anim("card:" + m.id, hover(x, y, w, h));
        float en = anim("en:" + m.id, m.isEnabled());
        // Fill and edge colours blend on two animations, the enabled state and hover.
        int fill = Theme.mix(Theme.mix(0x0BFFFFFF, 0x14FFFFFF, en), Theme.mix(0x14FFFFFF, 0x1CFFFFFF, en), hv);
        int edge = Theme.mix(Theme.mix(0x12FFFFFF, 0x1FFFFFFF, en), 0x2EFFFFFF, hv);
        Ui.card(d, x, y, w, h, 6, fill, edge);

        // A tile stands in for an icon.
        Ui.tile(d, m, x + 7, y + 10, 22, en);

        // Name and one-line description; a click anywhere turns the mod off
        // or on. The texts give up the width the dots and toggle need.
        float swAt = x + w - 7 - 19;
        float dotsAt = swAt - 6.5f - 13;
        int tx = x + 35;
        float raw = dotsAt - 3 - tx;
        d.labelMid(d.fit(m.name, raw, .78f, true), tx, y + 16.5f, Theme.mix(0xFF9A9EAA, 0xFFECEEF2, en), .78f, true);
        d.labelMid(d.fit(m.description, raw, .64f, false), tx, y + 26, 0xFFA3A7B2, .64f, false);

        // The first action toggles the module; the second opens its settings, which the footer
        // hint calls right click.
        region(x, y, w, h, m::toggle, () -> showPage(m));

        // Settings button: a tiled hit area that lights up on hover.
        int rp = Math.round(dotsAt);
        int ry = y + h / 2 - 7;
        float rb = anim("dots:" + m.id, hover(rp, ry, 13, 14));
        if (rb > .01f) {
            d.surface(rp, ry, 13, 14, 4, Theme.alpha(0x14FFFFFF, rb));
        }
        Ui.dots(d, dotsAt + 6.5f, y + h / 2f, Theme.mix(Theme.alpha(0xFF767A85, .55f + .45f * hv), 0xFFECEEF2, rb));
        // Both actions on the dots open the settings page.
        region(rp, ry, 13, 14, () -> showPage(m), () -> showPage(m));
        Ui.toggle(d, swAt, y + (h - 11) / 2f, en);
    }

    // ---- settings page ----

    private void settingsPage(Draw d, Module m, int offset) {
        // Builds a header with back button, tile, name and toggle, then one card of rows: an
        // optional key row, one row per setting, and a position row for HUD modules.
        int px = MX + offset;
        int pw = mr - MX;

        // Back arrow + module identity.
        float bh = anim("back", hover(px, 11, 18, 18));
        Ui.backButton(d, px, 11, 18, bh);
        region(px, 11, 18, 18, () -> showPage(null), null);

        float en = anim("en:" + m.id, m.isEnabled());
        Ui.tile(d, m, px + 25, 9, 22, en);
        int tx = px + 54;
        // Width left for the text after 54 px of header on the left and the 19 px toggle plus a 10
        // px margin on the right.
        float raw = pw - 54 - 19 - 10;
        d.labelMid(d.fit(m.name, raw, 1f, true), tx, 15.5f, 0xFFECEEF2, 1f, true);
        d.labelMid(d.fit(m.description, raw, .64f, false), tx, 27, 0xFFA3A7B2, .64f, false);
        Ui.toggle(d, px + pw - 19, 14.5f, en);
        region(px + pw - Math.round(19) - 4, 10, Math.round(19) + 8, 20, m::toggle, null);

        // The right-click hint appears only when there is a key row, where right click unbinds.
        String hint = m.key != null
                ? "Esc goes back to all mods  \u00b7  Right click the key to remove it"
                : "Esc goes back to all mods";
        footer(d, hint, null);

        // The settings list is one card scrolling between the header and the
        // footer; rows are 24 tall.
        int vt = TOP, vb = bottom;
        // The row count sets the card height, so it must match the rows drawn below: key,
        // settings, then HUD position.
        int rows = (m.key != null ? 1 : 0) + m.settings.size() + (m instanceof HudModule ? 1 : 0);
        if (rows == 0) {
            maxScroll = 0;
            String none = "This mod has no settings.";
            d.labelMid(none, px + (pw - d.width(none, .75f, false)) / 2f, TOP + 30, 0xFFA3A7B2, .75f, false);
            return;
        }

        beginClip(d, px - 3, vt, pw + 6, vb - vt);
        // The card scrolls by moving its top up; the clip keeps it between the header and the
        // footer.
        int cardTop = vt - Math.round(scroll);
        Ui.card(d, px, cardTop, pw, rows * ROW_H, 6, 0x0BFFFFFF, 0x12FFFFFF);
        int ry = cardTop;
        boolean first = true;

        if (m.key != null) {
            keyRow(d, m, px, ry, pw);
            ry += ROW_H;
            first = false;
        }
        for (Setting s : m.settings) {
            // Hairlines separate rows; none is drawn above the first row.
            if (!first) {
                d.hairline(px + 10, ry, pw - 20, 0x0DFFFFFF);
            }
            first = false;
            // Setting rows outside the band are skipped, so they register neither regions nor
            // slider hits; the key row and the HUD row are always drawn.
            if (ry + ROW_H > vt && ry < vb) {
                settingRow(d, m, s, px, ry, pw, vt, vb);
            }
            ry += ROW_H;
        }
        if (m instanceof HudModule h) {
            if (!first) {
                d.hairline(px + 10, ry, pw - 20, 0x0DFFFFFF);
            }
            rowLabel(d, "Position on screen", px, ry);
            int bx = px + pw - 10;
            float bw = anim("btn:hudedit", hover(bx - 56, ry + 4, 56, 16));
            Ui.button(d, bx - 56, ry + 4, 56, 16, "Edit HUD", bw, false, false, .67f);
            region(bx - 56, ry + 4, 56, 16, () -> Minecraft.getInstance().setScreenAndShow(new HudEditorScreen(this)), null);
            float rh = anim("btn:hudreset", hover(bx - 106, ry + 4, 44, 16));
            Ui.button(d, bx - 106, ry + 4, 44, 16, "Reset", rh, false, false, .67f);
            region(bx - 106, ry + 4, 44, 16, h::resetPosition, null);
            ry += ROW_H;
        }
        endClip(d);

        // ry + scroll is the content bottom before scrolling; five rows from TOP 44 end at 164,
        // well above vb 337, so maxScroll is 0.
        maxScroll = Math.max(0, ry + Math.round(scroll) - vt - (vb - vt));
        Ui.scrollbar(d, px + pw + 5, vt, vb - vt, scroll, maxScroll,
                anim("scrollbar", hover(px, vt, pw + 10, vb - vt)));
    }

    private static void rowLabel(Draw d, String name, int px, int y) {
        d.labelMid(name, px + 10, y + ROW_H / 2f, 0xFFECEEF2, .72f, false);
    }

    private void keyRow(Draw d, Module m, int px, int y, int pw) {
        // Hold keys are labelled plainly; other keys switch the module.
        rowLabel(d, m.holdKey ? "Key" : "Key (switches this mod)", px, y);
        boolean capturing = listening == m;
        float s = .67f;
        String label = capturing ? "Press a key\u2026"
                : m.key.isUnbound() ? "Not set"
                : d.fit(m.key.getTranslatedKeyMessage().getString(), 80, s, true);
        // The button is at least 56 wide, otherwise the label width plus 18; binding names are cut
        // to 80 px.
        int bw = Math.max(56, Math.round(d.width(label, s, true)) + 18);
        int bx = px + pw - 10 - bw;
        float hv = anim("btn:key:" + m.id, hover(bx, y + 4, bw, 16));
        Ui.button(d, bx, y + 4, bw, 16, label, hv, false, capturing, s);
        // Left click starts capture, and key() binds the next key pressed; right click unbinds to
        // UNKNOWN.
        region(bx, y + 4, bw, 16, () -> listening = m, () -> bind(m.key, InputConstants.UNKNOWN));
    }

    private void settingRow(Draw d, Module m, Setting s, int px, int y, int pw, int clipTop, int clipBottom) {
        // Animation keys combine module and setting ids so that rows in different modules keep
        // separate state.
        String id = m.id + ":" + s.id;
        int right = px + pw - 10;
        float nw = d.width(s.name, .72f, false);
        rowLabel(d, s.name, px, y);

        if (s instanceof Setting.Bool b) {
            float a = anim("set:" + id, b.value);
            Ui.toggle(d, right - 19, y + (ROW_H - 11) / 2f, a);
            // The whole row toggles the boolean and marks the config dirty.
            region(px, y, pw, ROW_H, () -> {
                b.value = !b.value;
                QolConfig.markDirty();
            }, null);
        } else if (s instanceof Setting.Info li) {
            // A status line: read-only, muted, truncated into what is left.
            float st = .67f;
            // Fits the text into the space right of the label, but never narrower than 20 px.
            String txt = d.fit(li.text(), Math.max(20, pw - 20 - nw - 12), st, false);
            d.labelMid(txt, right - d.width(txt, st, false), y + ROW_H / 2f, 0xFFA3A7B2, st, false);
        } else if (s instanceof Setting.Action a) {
            String label = a.label();
            float st = .67f;
            int bw = Math.max(72, Math.round(d.width(label, st, true)) + 18);
            float hv = anim("btn:act:" + id, hover(right - bw, y + 4, bw, 16));
            Ui.button(d, right - bw, y + 4, bw, 16, label, hv, false, false, st);
            region(right - bw, y + 4, bw, 16, a::run, null);
        } else if (s instanceof Setting.Slider sl) {
            String val = sl.display();
            float sv = .69f;
            int vw = 30;
            d.labelMid(val, right - d.width(val, sv, false), y + ROW_H / 2f, 0xFFA3A7B2, sv, false);
            // Track width is clamped to 40..120; with pw 498 and a 60 px label, 498 - 20 - 60 - 30
            // - 24 = 364, so it becomes 120.
            int tw = Math.max(40, Math.min(120, Math.round(pw - 20 - nw - vw - 24)));
            int tx = right - vw - 8 - tw;
            float sHv = anim("sl:" + id, dragging == sl || hover(tx - 4, y, tw + 8, ROW_H));
            Ui.slider(d, tx, y + 12, tw, sl.fraction(), sHv);
            // Only sliders inside the clip become grabbable, so a hidden row cannot be dragged
            // through the clip edge.
            if (y + ROW_H > clipTop && y < clipBottom) {
                sliderHits.add(new SliderHit(sl, tx, y, tw));
            }
        } else if (s instanceof Setting.Mode mo) {
            // One sliding pill selects among the options: side by side when
            // they fit the row's right side, otherwise cycled through.
            float st = .66f;
            int[] widths = Ui.segmentWidths(d, mo.options, st);
            int total = Ui.total(widths);
            // Segments are used only when their total width fits right of the label with 12 px of
            // padding; otherwise the cycler is shown.
            if (total <= pw - 20 - nw - 12) {
                int sx = right - total, hot = -1;
                // Hit regions start 2 px in and advance by each segment's width; hot keeps the
                // hovered index, or -1, for highlighting.
                int cx = sx + 2;
                for (int i = 0; i < widths.length; i++) {
                    if (hover(cx, y + 4, widths[i], 16)) {
                        hot = i;
                    }
                    int index = i;
                    region(cx, y + 4, widths[i], 16, () -> {
                        mo.index = index;
                        QolConfig.markDirty();
                    }, null);
                    cx += widths[i];
                }
                Ui.segmented(d, sx, y + 4, widths, mo.options, anim("mode:" + id, mo.index, 16), mo.index, hot, st);
            } else {
                int mw = 0;
                for (String o : mo.options) {
                    mw = Math.max(mw, Math.round(d.width(o, st, true)));
                }
                // The cycler is the widest option plus 34, leaving room for a chevron 8 px from
                // each edge.
                mw += 34;
                int ax = right - mw;
                float ch2 = anim("cyc:" + id, hover(ax, y + 4, mw, 16));
                Ui.card(d, ax, y + 4, mw, 16, 4, Theme.mix(0x0FFFFFFF, 0x1CFFFFFF, ch2), 0x0FFFFFFF);
                Ui.chevron(d, ax + 8, y + 12, 2.6f, true, Theme.mix(0xFFA3A7B2, 0xFFECEEF2, ch2));
                Ui.chevron(d, ax + mw - 8, y + 12, 2.6f, false, Theme.mix(0xFFA3A7B2, 0xFFECEEF2, ch2));
                String v = mo.current();
                d.labelMid(v, ax + (mw - d.width(v, st, true)) / 2f, y + ROW_H / 2f, 0xFFECEEF2, st, true);
                // The left half steps back, adding the length before the modulo so the index never
                // goes negative: index 0 of 3 becomes (0 + 3 - 1) % 3 = 2.
                region(ax, y + 4, mw / 2, 16, () -> {
                    mo.index = (mo.index + mo.options.length - 1) % mo.options.length;
                    QolConfig.markDirty();
                }, null);
                // The right half steps forward and wraps from the last option to 0.
                region(ax + mw / 2, y + 4, mw - mw / 2, 16, () -> {
                    mo.index = (mo.index + 1) % mo.options.length;
                    QolConfig.markDirty();
                }, null);
            }
        } else if (s instanceof Setting.Tint t) {
            // 11 px swatches on a 16 px step, placed right to left so the last palette entry is
            // rightmost.
            int s2 = 11, gap = s2 + 5;
            int cx = right - s2;
            for (int i = Setting.Tint.PALETTE.length - 1; i >= 0; i--) {
                float sl = anim("tint:" + id + i, t.index == i);
                float dh = anim("tinth:" + id + i, hover(cx - 2, y + 4, s2 + 4, 16));
                int sx = cx, sy = y + (ROW_H - s2) / 2;
                if (sl > .01f) { // ring on the selected swatch
                    d.border(sx - 3, sy - 3, s2 + 6, s2 + 6, (s2 + 6) / 2, Theme.alpha(0xFFFFFFFF, .9f * sl));
                }
                d.dot(sx, sy, s2, Setting.Tint.PALETTE[i]);
                d.border(sx, sy, s2, s2, s2 / 2, Theme.alpha(0xFFFFFFFF, .15f + .3f * dh));
                int index = i;
                region(cx - 2, y + 4, s2 + 4, 16, () -> {
                    t.index = index;
                    QolConfig.markDirty();
                }, null);
                cx -= gap;
            }
        }
    }

    // ---- interaction ----

    private static void bind(net.minecraft.client.KeyMapping keyMapping, InputConstants.Key key) {
        // resetMapping rebuilds the key lookup table after the change, and options.save writes the
        // bindings to the options file.
        keyMapping.setKey(key);
        net.minecraft.client.KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    private void applySlider(float mx) {
        // t is the pointer's position along the track, clamped to 0..1 and mapped linearly to
        // min..max: dragX 300, dragW 120 and mx 330 give t 0.25, or 25 for a 0..100 slider.
        double t = Math.max(0, Math.min(1, (double) (mx - dragX) / dragW));
        dragging.set(dragging.min + t * (dragging.max - dragging.min));
    }

    @Override
    protected boolean pressed(double x, double y, int button) {
        // Any mouse press cancels a pending key capture.
        if (listening != null) {
            listening = null;
        }
        // Only the left button can start a slider drag; other buttons return false.
        if (button != 0) {
            return false;
        }
        float mx = canvasX(x);
        float my = canvasY(y);
        for (SliderHit h : sliderHits) {
            // The hit box reaches 4 px past each end of the track and covers the full row height.
            if (mx >= h.x - 4 && mx < h.x + h.w + 4 && my >= h.y && my < h.y + ROW_H) {
                dragging = h.slider;
                dragX = h.x;
                dragW = h.w;
                applySlider(mx);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void dragged(double x, double y, int button) {
        if (dragging != null) {
            applySlider(canvasX(x));
        }
    }

    @Override
    protected void released(double x, double y, int button) {
        if (dragging != null) {
            // The config is marked dirty once on release rather than at every drag step.
            dragging = null;
            QolConfig.markDirty();
        }
    }

    @Override
    protected boolean scrolled(double x, double y, double dy) {
        // Each unit of wheel delta moves 30 px; positive dy scrolls toward the top.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) dy * 30f));
        return true;
    }

    @Override
    protected boolean key(KeyEvent ev) {
        // Capture consumes the next key; Escape clears the binding instead of binding Escape.
        if (listening != null) {
            Module m = listening;
            listening = null;
            bind(m.key, ev.isEscape() ? InputConstants.UNKNOWN : InputConstants.getKey(ev));
            return true;
        }
        if (ev.isEscape()) { // settings → grid → close
            // When opened from the HUD editor, Escape on a settings page leaves the menu instead
            // of showing the grid.
            if (open != null && !(parent instanceof HudEditorScreen)) {
                showPage(null);
            } else {
                back();
            }
            return true;
        }
        if (open == null && ev.key() == com.mojang.blaze3d.platform.InputConstants.KEY_BACKSPACE && !search.isEmpty()) {
            // Removes the last code point rather than the last char, so a surrogate pair goes as a
            // whole.
            search = search.substring(0, search.offsetByCodePoints(search.length(), -1));
            scrollTarget = 0;
            return true;
        }
        // The menu key closes the menu while no search is typed.
        if (search.isEmpty() && QolClientMod.menuKey().matches(ev)) {
            back();
            return true;
        }
        return false;
    }

    @Override
    protected void typed(int cp) {
        // Accepts code points from 32 up, except DEL (127), until the search holds 24 UTF-16
        // units.
        if (open == null && listening == null && cp >= 32 && cp != 127 && search.length() < 24) {
            search += new String(Character.toChars(cp));
            scrollTarget = 0;
        }
    }

    @Override
    public void removed() {
        // Asks the config to save when the screen goes away, so edits marked dirty are written.
        QolConfig.saveIfDue(true);
        super.removed();
    }
}
