/*
 * Draws the mod menu each frame, with a sidebar and one of three bodies chosen by state: the card
 * grid, one module's settings page, or the profiles page. The fields filter, show, search, open,
 * profiles, editName, listening and dragging are shared between drawing and input, and they decide
 * both what is drawn and where keys go. Clickable areas are registered with region() while
 * drawing, and slider tracks are recorded in sliderHits, so input always acts on the layout of the
 * last frame drawn. Key presses are routed in a fixed order: key capture, profile name editing,
 * Escape navigation, search backspace, then the menu key. Setting changes call
 * QolConfig.markDirty, and removed() asks for a save when the screen closes.
 */
package net.landavan.welmebex.qol.ui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.landavan.welmebex.qol.QolClientMod;
import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.ModuleGroup;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.Profiles;
import net.landavan.welmebex.qol.core.QolConfig;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

/**
 * The main menu: a sidebar of categories plus a card or settings body. Typed
 * letters go straight to the search field.
 */
public final class ClickGuiScreen extends QolScreen {

    /**
     * MX sits 13 units right of the sidebar edge, and mr is cw - 13, so the body column has equal
     * 13-unit margins. TOP is the y of the first grid or settings row.
     */
    private static final int SIDE_W = 124, MX = 137, TOP = 44;
    /**
     * CARD_H and GAP size the grid cards. ROW_H is the height of every settings row and profile
     * row.
     */
    private static final int CARD_H = 42, GAP = 5, ROW_H = 24;
    /**
     * Labels of the filter chips. Their index is stored in show: 0 lists every mod, 1 only
     * switched-on mods, 2 only switched-off mods (see visible()).
     */
    private static final String[] SHOW = {"All", "On", "Off"};

    // The canvas, derived from the open size every frame
    private int cw = 648, ch = 362, mr, foot, bottom;

    /**
     * Null means every category. It is the value set by the "All Mods" sidebar row.
     */
    private Category filter;
    /**
     * Index into SHOW. It is kept when pages change, because showPage does not reset it.
     */
    private int show;
    /**
     * Module whose settings page is showing. Null shows the grid, or the profiles page when
     * profiles is set.
     */
    private Module open;
    private String search = "";
    /**
     * scroll eases toward scrollTarget each frame. maxScroll is written by whichever page drew
     * last, so the clamps in draw and scrolled use the previous frame's content height. openT runs
     * from 0 to 1 for the opening fade.
     */
    private float scroll, scrollTarget, maxScroll, openT;
    /**
     * Module whose key is being captured. The next key press binds it, and any mouse press cancels
     * the capture.
     */
    private Module listening;
    /**
     * Slider held by the mouse. Its track x and width are copied from the SliderHit when pressed,
     * so dragging keeps working after the pointer leaves the row.
     */
    private Setting.Slider dragging;
    private float dragX, dragW;
    /**
     * Rebuilt on every draw. pressed() tests against it, so only sliders drawn in the last frame
     * can be grabbed.
     */
    private final List<SliderHit> sliderHits = new ArrayList<>();

    // Profiles
    private boolean profiles;
    /** Name being edited in the panel: "" for a new save, the old name for a rename, null when closed. */
    private String editName, renaming;
    /**
     * Latest profile status message. A leading "!" marks an error; the page shows it for 6 seconds
     * after statusAt.
     */
    private String status = "";
    private long statusAt;
    /**
     * Profile name armed for deletion by a first click. It is dropped 3 seconds after confirmAt.
     */
    private String confirmDelete;
    private long confirmAt;

    /**
     * Colour for status messages that begin with "!".
     */
    private static final int ERROR = 0xFFF87171;
    /**
     * Height of each effect row in a group's EFFECTS card. It is taller than ROW_H because every
     * row has a name and a description.
     */
    private static final int CHILD_H = 30;

    /**
     * Slider track geometry in canvas coordinates, captured during drawing for hit-testing in
     * pressed().
     */
    private record SliderHit(Setting.Slider slider, float x, float y, float w) {}

    public ClickGuiScreen(Screen parent) {
        super("WelmeBex Utilities", parent);
    }

    /**
     * Opens directly on a module's settings page, still with the normal fade-in.
     */
    public ClickGuiScreen(Screen parent, Module open) {
        this(parent);
        this.open = open;
    }

    /**
     * Whatever screen is showing now becomes the parent, so back() can return to it.
     */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreenAndShow(new ClickGuiScreen(mc.gui.screen()));
    }

    @Override
    protected boolean wantsTextInput() {
        // && binds tighter than ||. Text input is wanted while a profile name is being edited, or
        // on the grid when no key capture is running, because typing there goes to the search
        // field.
        return editName != null || open == null && !profiles && listening == null;
    }

    /** Opens the menu straight on the profiles page. */
    public static void openProfiles() {
        Minecraft mc = Minecraft.getInstance();
        ClickGuiScreen screen = new ClickGuiScreen(mc.gui.screen());
        // The profiles page is chosen before the screen is shown, so the first frame already draws
        // it.
        screen.showProfiles();
        mc.setScreenAndShow(screen);
    }

    @Override
    protected void draw(Draw d, float dt) {
        // Cleared first, so the slider rows drawn below re-register only the tracks that are
        // visible this frame.
        sliderHits.clear();
        // The fade-in completes once dt adds up to 0.2. For example, at dt 0.05 each frame adds
        // 0.25, so it finishes in four frames.
        openT = Math.min(1f, openT + dt / 0.2f);
        float e = Theme.ease(openT);
        int sw = width, sh = height;

        boolean blur = blurOn();
        // The backdrop is darker when blur is off (alpha 0x80 instead of 0x40), and the fade-in
        // scales it.
        d.fill(0, 0, sw, sh, Theme.alpha(blur ? 0x4006060A : 0x8006060A, e));

        // Canvas size for a 648 by 362 design. cw and ch then drive every layout value in the
        // pages.
        int[] sz = windowCanvas(d, 648, 362, e);
        cw = sz[0];
        ch = sz[1];
        // mr is the body's right edge, and foot is the y of the footer hairline, 20 above the
        // canvas bottom.
        mr = cw - 13;
        foot = ch - 20;
        // The list stops above the divider; empty states sit in the list's space
        bottom = foot - 5;

        // The finally block restores full alpha and closes the canvas even if a page throws.
        // Otherwise the next draw would start half transparent inside an open canvas.
        d.alpha = e;
        try {
            Ui.window(d, 0, 0, cw, ch, blur);
            sidebar(d);

            // Re-clamped here because maxScroll may have shrunk, for example after a filter
            // change. That pulls the view back within the content.
            scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget));
            // Moves min(1, dt*16) of the remaining distance each frame. At dt of 1/60 that is
            // about 27%, and any dt of 1/16 or more snaps straight to the target.
            scroll += (scrollTarget - scroll) * Math.min(1f, dt * 16f);

            // Page transitions: a short fade with a small rise
            float page = Theme.ease(anim("page", 1f, 9f));
            int offset = Math.round((1f - page) * 8f);
            d.alpha = e * page;

            // profiles is tested before open. showPage clears both, so normally only one of them
            // is set.
            if (profiles) {
                profilesPage(d, offset);
            } else if (open != null) {
                settingsPage(d, open, offset);
            } else {
                grid(d, offset);
            }
        } finally {
            d.alpha = 1f;
            endCanvas(d);
        }
    }

    private void sidebar(Draw d) {
        // The surface is 18 units wider than the clip, so its rounded right corners (radius 9) are
        // cut away and the sidebar meets the divider with a square edge.
        d.clip(0, 0, SIDE_W, ch);
        d.surface(0, 0, SIDE_W + 18, ch, 9, 0x38000000);
        d.unclip();
        d.vline(SIDE_W, 0, ch, 0x0FFFFFFF);

        // Brand lockup: the real logo when present, or the accent mark as a fallback
        if (!Ui.logo(d, 11, 11.5f, 19)) {
            d.surface(11, 11, 19, 19, 5, 0xFFFF8A2A);
            float ew = d.width("E", 0.9f, true);
            // Centres the letter horizontally in the 19-wide mark.
            d.labelMid("E", 11 + (19 - ew) / 2f, 20.5f, 0xFF1A1206, 0.9f, true);
        }
        d.labelMid("WelmeBex", 36, 16.5f, 0xFFECEEF2, 0.89f, true);
        d.tracked("UTILITIES", 36, 23.086f, 0xFF767A85, 0.58f, 1.1f, false);
        d.tracked("CATEGORIES", 12, 45.086f, 0xFF767A85, 0.58f, 0.9f, false);

        // Category rows start at y 55. nav returns the y for the next row, 20 further down.
        int y = 55;
        y = nav(d, null, "All Mods", y);
        for (Category c : Category.values()) y = nav(d, c, c.label, y);

        // The Profiles and Edit HUD buttons are anchored to the bottom of the canvas, 22 units
        // apart, so they follow the canvas height.
        int py = ch - 64;
        float ph = anim("btn:profiles", hover(7, py, 110, 19));
        String active = QolConfig.activeProfile();
        // Fitted to 98 so the profile name stays inside the 110-wide button with padding.
        String plabel = active == null ? "Profiles" : d.fit("Profile: " + active, 98, 0.72f, true);
        Ui.button(d, 7, py, 110, 19, plabel, ph, false, profiles, 0.72f);
        region(7, py, 110, 19, this::showProfiles, null);

        int by = ch - 42;
        float eh = anim("btn:hud", hover(7, by, 110, 19));
        Ui.button(d, 7, by, 110, 19, "Edit HUD", eh, false, false, 0.72f);
        // This screen is passed to the HUD editor as its parent.
        region(7, by, 110, 19, () -> Minecraft.getInstance().setScreenAndShow(new HudEditorScreen(this)), null);

        // Read from the key mapping on every frame, so a rebound menu key appears straight away.
        String keyName = QolClientMod.menuKey().getTranslatedKeyMessage().getString();
        d.labelMid(d.fit(keyName + " closes the menu", 104, 0.61f, false), 10, ch - 13.5f,
                0xFF767A85, 0.61f, false);
    }

    /**
     * Draws one filter row and returns the next row's y, h + 1 below. A null category is the "All
     * Mods" row.
     */
    private int nav(Draw d, Category c, String label, int y) {
        int x = 7, w = 110, h = 19;
        // No row shows as selected while the profiles page is open.
        boolean selected = !profiles && filter == c;
        // Animation ids are keyed by label, so rows that share a label also share their hover and
        // selection animation.
        float hv = anim("nav:" + label, hover(x, y, w, h));
        float sl = anim("navsel:" + label, selected);
        // The hover tint fades out as the selection grows, so the two translucent surfaces never
        // stack.
        float rest = hv * (1f - sl);
        if (rest > 0.01f) d.surface(x, y, w, h, 5, Theme.alpha(0x0AFFFFFF, rest));
        if (sl > 0.01f) d.surface(x, y, w, h, 5, Theme.alpha(0x12FFFFFF, sl));
        float tw = 0.75f;
        d.labelMid(label, x + 6, y + h / 2f, Theme.mix(0xFFC0C3CC, 0xFFFFFFFF, Math.max(sl, hv * 0.6f)), tw, sl > 0.5f);
        // The count covers top-level mods in the category only. The chips and the search do not
        // affect it.
        String count = String.valueOf(count(c, false));
        float cs = 0.67f;
        d.labelMid(count, x + w - 6 - d.width(count, cs, sl > 0.5f), y + h / 2f,
                Theme.mix(0xFF767A85, 0xFFFF8A2A, sl), cs, sl > 0.5f);
        // Choosing a category also leaves any settings or profiles page, and scrolls to the top
        // through showPage(null).
        region(x, y, w, h, () -> {
            filter = c;
            showPage(null);
        }, null);
        return y + h + 1;
    }

    /**
     * Counts top-level mods: children of a group are skipped. A null category counts every
     * category, and enabledOnly keeps only mods whose own switch is on.
     */
    private static int count(Category c, boolean enabledOnly) {
        int n = 0;
        for (Module mod : ModuleManager.all()) {
            if (mod.parent != null) continue; // sub-effects are counted inside their group
            if (c != null && mod.category != c) continue;
            if (enabledOnly && !mod.isOwnEnabled()) continue;
            n++;
        }
        return n;
    }

    /**
     * Every page switch goes through here. It clears profile editing, the armed delete, key
     * capture and scroll, and restarts the page animation. It does not touch filter, show or
     * search. Callers that want the profiles page set profiles after calling it.
     */
    private void showPage(Module module) {
        open = module;
        profiles = false;
        editName = null;
        renaming = null;
        confirmDelete = null;
        listening = null;
        scroll = 0;
        scrollTarget = 0;
        setAnim("page", 0); // remount: the body rises in from beneath
    }

    /**
     * Filters in order: category, hidden sub-effects, the On/Off chip, then the search text
     * matched against name, description and category label. For example, with no filter and the
     * search "fps", every mod or sub-effect whose text contains "fps" is listed.
     */
    private List<Module> visible() {
        // Trimmed and lowercased with Locale.ROOT, so the match ignores case the same way under
        // any locale. Search text of only spaces counts as empty.
        String needle = search.trim().toLowerCase(Locale.ROOT);
        List<Module> list = new ArrayList<>();
        for (Module module : ModuleManager.all()) {
            if (filter != null && module.category != filter) continue;
            // Sub-effects are hidden behind their parent card unless a search names them
            if (module.parent != null && needle.isEmpty()) continue;
            if (show == 1 && !module.isOwnEnabled()) continue;
            if (show == 2 && module.isOwnEnabled()) continue;
            if (!needle.isEmpty()
                    && !module.name.toLowerCase(Locale.ROOT).contains(needle)
                    && !module.description.toLowerCase(Locale.ROOT).contains(needle)
                    && !module.category.label.toLowerCase(Locale.ROOT).contains(needle)) continue;
            list.add(module);
        }
        return list;
    }

    private void grid(Draw d, int offset) {
        int y0 = offset;
        d.labelMid(filter == null ? "All Mods" : filter.label, MX, y0 + 18.75f, 0xFFECEEF2, 1.22f, true);
        d.labelMid(count(filter, true) + " of " + count(filter, false) + " switched on",
                MX, y0 + 30.5f, 0xFFA3A7B2, 0.69f, false);

        // The search bar sits at the right of the header, with the filter chips before it
        int fw = 115, fh = 18;
        // The search box is 115 wide and right-aligned to mr. The chips are placed to its left
        // below.
        int fx = mr - fw;
        int fy = y0 + 14;
        // The search box stays highlighted while it holds text, not only on hover.
        float sh = anim("search", hover(fx, fy, fw, fh) || !search.isEmpty());
        // Ui.search returns the x of its clear control, or a negative value when nothing is drawn
        // there. The clear area is 16 wide, starting 3 to the left of that x.
        int clear = Ui.search(d, fx, fy, fw, fh, search, "Search mods", sh);
        if (clear >= 0) region(clear - 3, fy, 16, fh, () -> search = "", null);
        float cs = 0.69f;
        int cx = fx - 8;
        // Laid out right to left, starting 8 left of the search box. Each chip is its text width +
        // 13 wide, with 3 between chips, so the chips read All, On, Off from the left.
        for (int i = SHOW.length - 1; i >= 0; i--) {
            int cwd = Math.round(d.width(SHOW[i], cs, false)) + 13;
            cx -= cwd;
            int index = i;
            Ui.chip(d, cx, y0 + 15, cwd, 16, SHOW[i], anim("chip:" + i, show == i),
                    anim("chiph:" + i, hover(cx, y0 + 15, cwd, 16)), cs);
            region(cx, y0 + 15, cwd, 16, () -> {
                show = index;
                // Changing the chip returns the list to the top, because the old offset may exceed
                // the new list.
                scrollTarget = 0;
            }, null);
            cx -= 3;
        }

        footer(d, "Click a card to switch it on or off  ·  Right click or", " for settings");

        List<Module> list = visible();
        int top = TOP + y0;
        // The message follows precedence: any search text gives the no-match line, then the On
        // chip gives its own line, and every other case gets the all-switched-on line.
        if (list.isEmpty()) {
            maxScroll = 0;
            String none = !search.isEmpty() ? "No mods match “" + search + "”"
                    : show == 1 ? "No mods are switched on here." : "Every mod here is switched on.";
            d.labelMid(none, MX + (mr - MX - d.width(none, 0.75f, false)) / 2f, top + 40,
                    0xFFA3A7B2, 0.75f, false);
            return;
        }

        int avail = mr - MX;
        // The column count follows the body width: 440 or more gives 3 columns, 220 or more gives
        // 2, otherwise 1. On the 648-wide canvas, avail is 635 - 137 = 498, so there are 3 columns
        // of (498 - 10) / 3 ≈ 162.7.
        int cols = avail >= 440 ? 3 : avail >= 220 ? 2 : 1;
        float cardW = (avail - GAP * (cols - 1)) / (float) cols;
        // Ceiling division: for example, 7 mods in 3 columns need 3 rows.
        int rows = (list.size() + cols - 1) / cols;
        // Content height minus viewport height. On a 362-high canvas the viewport is 337 - 44 =
        // 293, so 3 rows (3 × 47 - 5 = 136) give a maxScroll of 0.
        maxScroll = Math.max(0, rows * (CARD_H + GAP) - GAP - (bottom - top));

        beginClip(d, MX - 2, top, mr - MX + 4, bottom - top);
        for (int i = 0; i < list.size(); i++) {
            int c = i % cols;
            // Both edges are rounded from the unrounded column position, so each gap stays 5
            // without rounding drift building up across the columns.
            int cx0 = MX + Math.round(c * (cardW + GAP));
            int cx1 = MX + Math.round(c * (cardW + GAP) + cardW);
            int cy = top + (i / cols) * (CARD_H + GAP) - Math.round(scroll);
            // Cards wholly outside the viewport are skipped, and the clip trims those partly
            // inside.
            if (cy + CARD_H < top || cy > bottom) continue;
            card(d, list.get(i), cx0, cy, cx1 - cx0, CARD_H);
        }
        endClip(d);

        Ui.scrollbar(d, mr + 5, top, bottom - top, scroll, maxScroll,
                anim("scrollbar", hover(MX, top, mr - MX + 10, bottom - top)));
    }

    /**
     * A hairline and a hint above the bottom edge. When {@code after} is given and the
     * whole line fits, the hint and {@code after} are joined by the settings dots;
     * otherwise the hint alone is fitted to the width.
     */
    private void footer(Draw d, String hint, String after) {
        // The hint is drawn on one line at foot + 10.5 and never wraps.
        d.hairline(MX, foot, mr - MX, 0x0DFFFFFF);
        float s = 0.64f;
        float cy = foot + 10.5f;

        // The whole sentence only reads as one when it physically fits
        if (after != null && d.width(hint + after, s, false) + 14 <= mr - MX) {
            float w = d.width(hint, s, false);
            d.labelMid(hint, MX, cy, 0xFF767A85, s, false);
            Ui.dots(d, MX + w + 6.5f, cy, Theme.alpha(0xFF767A85, 0.85f));
            d.labelMid(after, MX + w + 11, cy, 0xFF767A85, s, false);
        } else {
            d.labelMid(d.fit(hint, mr - MX, s, false), MX, cy, 0xFF767A85, s, false);
        }
    }

    private void card(Draw d, Module m, int x, int y, int w, int h) {
        // Animation ids include the module id, so each card keeps its own hover and switch
        // animation across frames.
        float hv = anim("card:" + m.id, hover(x, y, w, h));
        float en = anim("en:" + m.id, m.isOwnEnabled());
        // The fill is blended first by switch state, then by hover. The border is blended the same
        // way.
        int fill = Theme.mix(Theme.mix(0x0BFFFFFF, 0x14FFFFFF, en), Theme.mix(0x14FFFFFF, 0x1CFFFFFF, en), hv);
        int border = Theme.mix(Theme.mix(0x12FFFFFF, 0x1FFFFFFF, en), 0x2EFFFFFF, hv);
        Ui.card(d, x, y, w, h, 6, fill, border);

        Ui.tile(d, m, x + 7, y + 10, 22, en);

        // Reserve the dots slot and clip the text to it: a mod name runs far past the
        // card, so without this the dots get walked on instead of the ellipsis showing
        float toggleX = x + w - 7 - 19;
        // The toggle is 19 wide and 7 in from the right, and the dots slot is 13 wide and 6.5 left
        // of it. For a card 162 wide, toggleX is x + 136, dotsX is x + 116.5, and the text room is
        // 116.5 - 3 - 35 = 78.5.
        float dotsX = toggleX - 6.5f - 13;
        int tx = x + 35;
        float room = dotsX - 3 - tx;
        d.labelMid(d.fit(m.name, room, 0.78f, true), tx, y + 16.5f,
                Theme.mix(0xFF9A9EAA, 0xFFECEEF2, en), 0.78f, true);
        // A sub-effect names its parent, and a group shows how many of its children are switched
        // on. Both are followed by the description; any other mod shows the description alone.
        String sub = m.parent != null ? m.parent.name + "  ·  " + m.description
                : m instanceof ModuleGroup g
                        ? g.ownOn() + " of " + g.children().size() + " on  ·  " + m.description
                        : m.description;
        d.labelMid(d.fit(sub, room, 0.64f, false), tx, y + 26, 0xFFA3A7B2, 0.64f, false);

        // Clicking the body switches the mod; a right click opens its settings
        region(x, y, w, h, m::toggle, () -> showPage(m));
        // The dots open this mod's settings, with their own hover halo
        int bx = Math.round(dotsX);
        int by = y + h / 2 - 7;
        float dh = anim("dots:" + m.id, hover(bx, by, 13, 14));
        if (dh > 0.01f) d.surface(bx, by, 13, 14, 4, Theme.alpha(0x14FFFFFF, dh));
        Ui.dots(d, dotsX + 6.5f, y + h / 2f, Theme.mix(Theme.alpha(0xFF767A85, 0.55f + 0.45f * hv), 0xFFECEEF2, dh));
        // Both handlers open the settings, so either mouse button on the dots opens the page.
        region(bx, by, 13, 14, () -> showPage(m), () -> showPage(m));
        Ui.toggle(d, toggleX, y + (h - 11f) / 2f, en);
    }

    private void settingsPage(Draw d, Module m, int offset) {
        // Only x carries the page offset, so the whole page slides without changing its width.
        int x = MX + offset, w = mr - MX;

        float bh = anim("back", hover(x, 11, 18, 18));
        Ui.backButton(d, x, 11, 18, bh);
        // A sub-effect returns to its group's page, and a top-level mod returns to the grid
        // (parent null).
        region(x, 11, 18, 18, () -> showPage(m.parent), null);

        float en = anim("en:" + m.id, m.isOwnEnabled());
        Ui.tile(d, m, x + 25, 9, 22, en);
        int tx = x + 54;
        // Keep the description clear of the toggle or it walks underneath the switch
        float room = w - 54 - 19 - 10;
        d.labelMid(d.fit(m.name, room, 1f, true), tx, 15.5f, 0xFFECEEF2, 1f, true);
        d.labelMid(d.fit(m.description, room, 0.64f, false), tx, 27, 0xFFA3A7B2, 0.64f, false);
        Ui.toggle(d, x + w - 19, 14.5f, en);
        // The hit area is 8 wider and 20 tall around the 19-wide switch, so the switch is easier
        // to hit.
        region(x + w - Math.round(19) - 4, 10, Math.round(19) + 8, 20, m::toggle, null);

        // The footer says when a switched-off parent or group is why nothing happens
        String back = m.parent != null ? "Esc goes back to " + m.parent.name : "Esc goes back to all mods";
        if (m.parent != null && !m.parent.isOwnEnabled()) {
            footer(d, m.parent.name + " is switched off: this effect starts again with it", null);
        } else if (m instanceof ModuleGroup && !m.isOwnEnabled()) {
            footer(d, m.name + " is off: every effect keeps its own switch for later", null);
        } else {
            footer(d, m.key != null ? back + "  ·  Right click the key to remove it" : back, null);
        }

        int top = TOP;
        // A HUD mod gets one more row for its position on screen; a group's effects follow below
        int rows = (m.key != null ? 1 : 0) + m.settings.size() + (m instanceof HudModule ? 1 : 0);
        // A group with no rows of its own still goes on and lists its effects below.
        if (rows == 0 && !(m instanceof ModuleGroup)) {
            maxScroll = 0;
            String none = "This mod has no settings.";
            d.labelMid(none, x + (w - d.width(none, 0.75f, false)) / 2f, top + 30, 0xFFA3A7B2, 0.75f, false);
            return;
        }

        beginClip(d, x - 3, top, w + 6, bottom - top);
        // Rows are placed at scrolled positions, so gy is above top once the page has scrolled.
        int gy = top - Math.round(scroll);
        if (rows > 0) Ui.card(d, x, gy, w, rows * ROW_H, 6, 0x0BFFFFFF, 0x12FFFFFF);
        int ry = gy;
        int index = 0;
        if (m.key != null) {
            keyRow(d, m, x, ry, w);
            ry += ROW_H;
            index++;
        }
        for (Setting setting : m.settings) {
            // A hairline goes between rows; index counts the rows already placed, including the
            // key row.
            if (index > 0) d.hairline(x + 10, ry, w - 20, 0x0DFFFFFF);
            // Only rows overlapping the viewport are drawn, so their clickable areas and slider
            // hits are registered only while visible.
            if (ry + ROW_H > top && ry < bottom) settingRow(d, m, setting, x, ry, w, top, bottom);
            ry += ROW_H;
            index++;
        }
        if (m instanceof HudModule hud) {
            if (index > 0) d.hairline(x + 10, ry, w - 20, 0x0DFFFFFF);
            rowLabel(d, "Position on screen", x, ry);
            int right = x + w - 10;
            float eh = anim("btn:hudedit", hover(right - 56, ry + 4, 56, 16));
            Ui.button(d, right - 56, ry + 4, 56, 16, "Edit HUD", eh, false, false, 0.67f);
            region(right - 56, ry + 4, 56, 16,
                    () -> Minecraft.getInstance().setScreenAndShow(new HudEditorScreen(this)), null);
            float rh = anim("btn:hudreset", hover(right - 106, ry + 4, 44, 16));
            Ui.button(d, right - 106, ry + 4, 44, 16, "Reset", rh, false, false, 0.67f);
            region(right - 106, ry + 4, 44, 16, hud::resetPosition, null);
            ry += ROW_H;
        }
        if (m instanceof ModuleGroup group) ry = groupRows(d, group, x, ry, w, top, bottom);
        endClip(d);

        // ry is in scrolled coordinates, so adding scroll back gives the true content end. For
        // example, ry 400 at scroll 50 gives 450 - 44 - 293 = 113.
        maxScroll = Math.max(0, ry + Math.round(scroll) - top - (bottom - top));
        Ui.scrollbar(d, x + w + 5, top, bottom - top, scroll, maxScroll,
                anim("scrollbar", hover(x, top, w + 10, bottom - top)));
    }

    /** The effects rows folded into a group's settings card. Returns the next row y. */
    private int groupRows(Draw d, ModuleGroup group, int x, int y, int w, int clipTop, int clipBottom) {
        // A group with no children adds nothing and returns y unchanged.
        List<Module> children = group.children();
        if (children.isEmpty()) return y;

        // The effects get their own section card below the settings
        int ry = y + 18;
        Ui.section(d, "EFFECTS", x + 2, ry - 10);
        Ui.card(d, x, ry, w, children.size() * CHILD_H, 6, 0x0BFFFFFF, 0x12FFFFFF);

        float groupOn = anim("en:" + group.id, group.isOwnEnabled());
        // The caller's alpha is saved, because each row's dimming multiplies it and has to be
        // undone before the next row.
        float keep = d.alpha;
        for (int i = 0; i < children.size(); i++) {
            Module c = children.get(i);
            if (i > 0) d.hairline(x + 10, ry, w - 20, 0x0DFFFFFF);
            if (ry + CHILD_H > clipTop && ry < clipBottom) {
                float hv = anim("child:" + c.id, hover(x, ry, w, CHILD_H));
                if (hv > 0.01f) d.surface(x + 2, ry + 1, w - 4, CHILD_H - 2, 4, Theme.alpha(0x0AFFFFFF, hv));
                // An off group quiets its rows instead of leaving them bright under a dark header
                d.alpha = keep * (0.55f + 0.45f * groupOn);

                float en = anim("en:" + c.id, c.isOwnEnabled());
                Ui.tile(d, c, x + 8, ry + 7, 16, en);

                float toggleX = x + w - 10 - 19;
                float chevX = toggleX - 14;
                // The text ends 8 before the chevron. It starts at x + 31, after the 16-wide tile.
                float room = chevX - 8 - (x + 31);
                d.labelMid(d.fit(c.name, room, 0.74f, true), x + 31, ry + 11,
                        Theme.mix(0xFF9A9EAA, 0xFFECEEF2, en), 0.74f, true);
                d.labelMid(d.fit(c.description, room, 0.6f, false), x + 31, ry + 21,
                        0xFF767A85, 0.6f, false);

                // The whole row switches the effect; the chevron opens its page
                int cbx = Math.round(chevX) - 6;
                float chh = anim("childset:" + c.id, hover(cbx, ry + 7, 14, 16));
                if (chh > 0.01f) d.surface(cbx, ry + 7, 14, 16, 4, Theme.alpha(0x14FFFFFF, chh));
                Ui.chevron(d, chevX + 1, ry + 15, 2.6f, false,
                        Theme.mix(0xFF767A85, 0xFFECEEF2, Math.max(chh, hv * 0.5f)));

                Ui.toggle(d, toggleX, ry + 9.5f, en);
                // Restored before registering the clickable areas, so the next row starts from the
                // page alpha.
                d.alpha = keep;

                // The row body switches the effect on the main click and opens its page on right
                // click. The chevron opens the page on either button.
                region(x, ry, w, CHILD_H, c::toggle, () -> showPage(c));
                region(cbx, ry + 7, 14, 16, () -> showPage(c), () -> showPage(c));
            }
            ry += CHILD_H;
        }
        d.alpha = keep;
        return ry;
    }

    // ---- Profiles

    private void showProfiles() {
        // showPage clears profiles, so the flag is set only after it. If the default profile
        // cannot be set up, the page still opens with an error status.
        showPage(null);
        profiles = true;
        try {
            Profiles.ensureDefault();
        } catch (RuntimeException error) {
            say("!Profiles are not available: " + error.getMessage());
        }
    }

    private void say(String message) {
        // A null message becomes "", which the page treats as having no status.
        status = message == null ? "" : message;
        statusAt = System.currentTimeMillis();
    }

    /** Runs a profile operation and turns whatever it says into the status line. */
    private void run(Supplier<String> action) {
        // The action returns its own message. Null or empty keeps the previous status, and a
        // RuntimeException becomes an error status prefixed "!".
        try {
            String message = action.get();
            if (message != null && !message.isEmpty()) say(message);
        } catch (RuntimeException error) {
            say("!Something went wrong: " + error.getMessage());
        }
    }

    /**
     * A 16-high button as wide as its text + 14. With right set, x is the right edge and the
     * button grows leftward. The width is returned so callers can chain buttons in a row.
     */
    private int smallButton(Draw d, String id, String label, int x, int y, boolean right,
                            boolean primary, Runnable click) {
        float s = 0.64f;
        int bw = Math.round(d.width(label, s, true)) + 14;
        int bx = right ? x - bw : x;
        float hv = anim("pbtn:" + id, hover(bx, y, bw, 16));
        Ui.button(d, bx, y, bw, 16, label, hv, primary, false, s);
        region(bx, y, bw, 16, click, null);
        return bw;
    }

    /**
     * Null starts a new save with an empty name, and a profile name starts a rename pre-filled
     * with that name. Either one disarms a pending delete.
     */
    private void startEdit(String profile) {
        renaming = profile;
        editName = profile == null ? "" : profile;
        confirmDelete = null;
    }

    private void commitEdit() {
        // The edit state is cleared before the profile call, so the panel closes even when that
        // call fails. Its message then shows in the status line.
        String name = editName;
        String from = renaming;
        editName = null;
        renaming = null;
        if (name == null) return;
        run(() -> from == null ? Profiles.create(name) : Profiles.rename(from, name));
    }

    private void profilesPage(Draw d, int offset) {
        int x = MX + offset, w = mr - MX;

        float bh = anim("back", hover(x, 11, 18, 18));
        Ui.backButton(d, x, 11, 18, bh);
        region(x, 11, 18, 18, () -> showPage(null), null);

        String active = QolConfig.activeProfile();
        d.labelMid("Profiles", x + 25, 15.5f, 0xFFECEEF2, 1f, true);
        String sub = active == null ? "No profile active: save the current settings as one"
                : "Active: " + active + "  ·  every change is saved into it";
        d.labelMid(d.fit(sub, w - 25, 0.64f, false), x + 25, 27f, 0xFFA3A7B2, 0.64f, false);

        // A status counts as fresh for 6000 ms. After that the footer goes back to the standing
        // hint.
        boolean fresh = !status.isEmpty() && System.currentTimeMillis() - statusAt < 6000;

        // A hairline above the footer, which shows the latest status or a hint
        d.hairline(MX, foot, mr - MX, 0x0DFFFFFF);
        // The "!" prefix is removed for display, but it still picks the error colour below.
        String hint = fresh
                ? (status.startsWith("!") ? status.substring(1) : status)
                : "A profile holds every Utilities setting, Shaders included (keys stay in Controls)";
        int hintColor = fresh ? (status.startsWith("!") ? ERROR : 0xFFFF8A2A) : 0xFF767A85;
        d.labelMid(d.fit(hint, mr - MX, 0.64f, false), MX, foot + 10.5f, hintColor, 0.64f, false);

        // The page actions share one row
        int ay = 42;
        int ax = x;
        // Buttons are chained left to right, each placed 5 after the width the previous one
        // returned.
        ax += smallButton(d, "new", "+ Save current as new", ax, ay, false, true, () -> startEdit(null)) + 5;
        ax += smallButton(d, "paste", "Import from clipboard", ax, ay, false, false,
                () -> run(Profiles::importClipboard)) + 5;
        ax += smallButton(d, "files", "Import files", ax, ay, false, false, () -> run(Profiles::importFolder)) + 5;
        smallButton(d, "folder", "Open folder", ax, ay, false, false, () -> run(Profiles::openFolder));

        int top = 66;
        if (editName != null) {
            float s = 0.72f;
            // The name field is at most 220 wide, and it narrows so its Save and Cancel buttons
            // still fit.
            int fw = Math.min(220, w - 120);
            Ui.card(d, x, top, fw, 18, 4, 0x14FFFFFF, Theme.alpha(0xFFFF8A2A, 0.6f));
            String shown = editName.isEmpty() ? "" : editName;
            if (shown.isEmpty()) {
                d.labelMid(renaming == null ? "Name of the new profile" : "New name",
                        x + 7, top + 9, 0xFF767A85, s, false);
            } else {
                // Characters are trimmed from the front, so the end being typed stays visible; at
                // least one character always remains.
                while (shown.length() > 1 && d.width(shown, s, false) > fw - 14) {
                    shown = shown.substring(1);
                }
                d.labelMid(shown, x + 7, top + 9, 0xFFECEEF2, s, false);
            }
            // The caret blinks: visible for 530 ms, hidden for the next 530 ms.
            if ((System.currentTimeMillis() / 530) % 2 == 0) {
                // The caret sits 1 unit after the visible text, or at the field's start when the
                // name is empty.
                d.push(x + 7 + (editName.isEmpty() ? 0 : d.width(shown, s, false) + 1), top + 4.5f, 1f);
                d.fill(0, 0, 1, 9, 0xFFFF8A2A);
                d.pop();
            }
            int bx = x + fw + 6;
            bx += smallButton(d, "ok", renaming == null ? "Save" : "Rename", bx, top + 1, false, true,
                    this::commitEdit) + 4;
            smallButton(d, "cancel", "Cancel", bx, top + 1, false, false, () -> {
                editName = null;
                renaming = null;
            });
            // The open edit field pushes the profile list down by 24.
            top += 24;
        }

        List<String> names;
        try {
            // If listing profiles fails, the page shows an empty list instead of failing the draw.
            names = Profiles.names();
        } catch (RuntimeException error) {
            names = List.of();
        }

        if (names.isEmpty()) {
            maxScroll = 0;
            String none = "No profiles yet.";
            d.labelMid(none, x + (w - d.width(none, 0.75f, false)) / 2f, top + 30, 0xFFA3A7B2, 0.75f, false);
            return;
        }

        // The arm for delete expires on its own, so a stray click cannot land on it
        if (confirmDelete != null && System.currentTimeMillis() - confirmAt > 3000) confirmDelete = null;

        beginClip(d, x - 3, top, w + 6, bottom - top);
        int gy = top - Math.round(scroll);
        Ui.card(d, x, gy, w, names.size() * ROW_H, 6, 0x0BFFFFFF, 0x12FFFFFF);
        int ry = gy;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            boolean isActive = name.equals(active);
            if (i > 0) d.hairline(x + 10, ry, w - 20, 0x0DFFFFFF);
            if (ry + ROW_H > top && ry < bottom) {
                // Buttons are placed leftward from 8 inside the right edge, so they read Load,
                // Copy, Export, Rename, Delete from the left. The active profile gets neither Load
                // nor Delete.
                int right = x + w - 8;
                int by = ry + 4;
                String id = name + ":";
                // The row actions, laid out from the right
                if (!isActive) {
                    boolean sure = name.equals(confirmDelete);
                    // A first click arms the delete and relabels the button "Sure?". A second
                    // click on the same profile within 3 seconds deletes it.
                    right -= smallButton(d, id + "del", sure ? "Sure?" : "Delete", right, by, true, sure, () -> {
                        if (name.equals(confirmDelete)) {
                            confirmDelete = null;
                            run(() -> Profiles.delete(name));
                        } else {
                            confirmDelete = name;
                            confirmAt = System.currentTimeMillis();
                        }
                    }) + 4;
                }
                right -= smallButton(d, id + "ren", "Rename", right, by, true, false, () -> startEdit(name)) + 4;
                right -= smallButton(d, id + "exp", "Export", right, by, true, false,
                        () -> run(() -> Profiles.export(name))) + 4;
                right -= smallButton(d, id + "copy", "Copy", right, by, true, false,
                        () -> run(() -> Profiles.copy(name))) + 4;
                // The active one has nothing to load
                if (!isActive) {
                    right -= smallButton(d, id + "load", "Load", right, by, true, true,
                            () -> run(() -> Profiles.load(name))) + 4;
                }

                // The name may use the space left of the leftmost button, less 6.
                float room = right - (x + 10) - 6;
                float ns = 0.74f;
                if (isActive) {
                    String tag = "ACTIVE";
                    // The ACTIVE pill is as wide as its text + 10, and the name is fitted so the
                    // pill still fits after it.
                    float tw = d.width(tag, 0.55f, true) + 10;
                    String shown = d.fit(name, room - tw - 6, ns, true);
                    d.labelMid(shown, x + 10, ry + 12, 0xFFECEEF2, ns, true);
                    float tx = x + 10 + d.width(shown, ns, true) + 6;
                    d.surface(Math.round(tx), ry + 7, Math.round(tw), 10, 5, Theme.alpha(0xFFFF8A2A, 0.22f));
                    d.labelMid(tag, tx + 5, ry + 12, 0xFFFF8A2A, 0.55f, true);
                } else {
                    d.labelMid(d.fit(name, room, ns, false), x + 10, ry + 12, 0xFFC0C3CC, ns, false);
                }
            }
            ry += ROW_H;
        }
        endClip(d);

        maxScroll = Math.max(0, ry + Math.round(scroll) - top - (bottom - top));
        Ui.scrollbar(d, x + w + 5, top, bottom - top, scroll, maxScroll,
                anim("scrollbar", hover(x, top, w + 10, bottom - top)));
    }

    private static void rowLabel(Draw d, String label, int x, int y) {
        d.labelMid(label, x + 10, y + 12, 0xFFECEEF2, 0.72f, false);
    }

    private void keyRow(Draw d, Module m, int x, int y, int w) {
        // The hover id carries the mod, so two mods never share an animation
        rowLabel(d, m.holdKey ? "Key" : "Key (switches this mod)", x, y);
        boolean active = listening == m;
        float s = 0.67f;
        String label = active ? "Press a key…" : m.key.isUnbound() ? "Not set"
                : d.fit(m.key.getTranslatedKeyMessage().getString(), 80, s, true);
        // The button is at least 56 wide, so short key names do not make a tiny target.
        int bw = Math.max(56, Math.round(d.width(label, s, true)) + 18);
        int bx = x + w - 10 - bw;
        float hv = anim("btn:key:" + m.id, hover(bx, y + 4, bw, 16));
        Ui.button(d, bx, y + 4, bw, 16, label, hv, false, active, s);
        // A left click starts key capture for this mod, and a right click unbinds the key
        // (UNKNOWN).
        region(bx, y + 4, bw, 16, () -> listening = m, () -> bind(m.key, InputConstants.UNKNOWN));
    }

    private void settingRow(Draw d, Module m, Setting setting, int x, int y, int w, int clipTop, int clipBottom) {
        // id carries the setting, so two rows never share an animation
        String id = m.id + ":" + setting.id;
        // Controls are right-aligned 10 inside the card, and the label sits on the left.
        int right = x + w - 10;
        float labelW = d.width(setting.name, 0.72f, false);
        rowLabel(d, setting.name, x, y);

        if (setting instanceof Setting.Bool bool) {
            Ui.toggle(d, right - 19, y + 6.5f, anim("set:" + id, bool.value));
            // The whole row flips the switch, not just the toggle.
            region(x, y, w, ROW_H, () -> {
                bool.value = !bool.value;
                QolConfig.markDirty();
            }, null);
        } else if (setting instanceof Setting.Info info) {
            // A note in muted type, with no button to suggest it does something
            float s = 0.67f;
            // The note may use the width right of the label, but never less than 20.
            String text = d.fit(info.text(), Math.max(20f, w - 20 - labelW - 12), s, false);
            d.labelMid(text, right - d.width(text, s, false), y + 12f, 0xFFA3A7B2, s, false);
        } else if (setting instanceof Setting.Action action) {
            String label = action.label();
            float s = 0.67f;
            int bw = Math.max(72, Math.round(d.width(label, s, true)) + 18);
            float hv = anim("btn:act:" + id, hover(right - bw, y + 4, bw, 16));
            Ui.button(d, right - bw, y + 4, bw, 16, label, hv, false, false, s);
            // Runs the action directly. No markDirty happens here.
            region(right - bw, y + 4, bw, 16, action::run, null);
        } else if (setting instanceof Setting.Slider slider) {
            String value = slider.display();
            float vs = 0.69f;
            int valueW = 30;
            d.labelMid(value, right - d.width(value, vs, false), y + 12f, 0xFFA3A7B2, vs, false);
            // The value text gets a 30-wide slot at the right, and the track takes the rest, held
            // between 40 and 120. With w 498 and a 60-wide label, 498 - 20 - 60 - 30 - 24 = 364 is
            // clamped to 120.
            int tw = Math.max(40, Math.min(120, Math.round(w - 20 - labelW - valueW - 24)));
            int sx = right - valueW - 8 - tw;
            float hv = anim("sl:" + id, dragging == slider || hover(sx - 4, y, tw + 8, ROW_H));
            Ui.slider(d, sx, y + 12, tw, slider.fraction(), hv);
            // Sliders register a hit for pressed() instead of a clickable area, so a press can
            // start a drag.
            if (y + ROW_H > clipTop && y < clipBottom) sliderHits.add(new SliderHit(slider, sx, y, tw));
        } else if (setting instanceof Setting.Mode mode) {
            float s = 0.66f;
            int[] widths = Ui.segmentWidths(d, mode.options, s);
            // Segments are used only when every option fits beside the label; otherwise the
            // cycling button is used.
            if (Ui.total(widths) <= w - 20 - labelW - 12) {
                int sx = right - Ui.total(widths);
                int hovered = -1;
                int cx = sx + 2;
                for (int i = 0; i < widths.length; i++) {
                    if (hover(cx, y + 4, widths[i], 16)) hovered = i;
                    int index = i;
                    region(cx, y + 4, widths[i], 16, () -> {
                        mode.index = index;
                        QolConfig.markDirty();
                    }, null);
                    cx += widths[i];
                }
                Ui.segmented(d, sx, y + 4, widths, mode.options, anim("mode:" + id, mode.index, 16f),
                        mode.index, hovered, s);
            } else {
                // No room for every option side by side: cycle through them instead
                int bw = 0;
                // The button is the widest option + 34, so every option fits between the chevrons
                // and the width stays fixed while cycling.
                for (String o : mode.options) bw = Math.max(bw, Math.round(d.width(o, s, true)));
                bw += 34;
                int bx = right - bw;
                float hv = anim("cyc:" + id, hover(bx, y + 4, bw, 16));
                Ui.card(d, bx, y + 4, bw, 16, 4, Theme.mix(0x0FFFFFFF, 0x1CFFFFFF, hv), 0x0FFFFFFF);
                Ui.chevron(d, bx + 8, y + 12, 2.6f, true, Theme.mix(0xFFA3A7B2, 0xFFECEEF2, hv));
                Ui.chevron(d, bx + bw - 8, y + 12, 2.6f, false, Theme.mix(0xFFA3A7B2, 0xFFECEEF2, hv));
                String current = mode.current();
                d.labelMid(current, bx + (bw - d.width(current, s, true)) / 2f, y + 12f, 0xFFECEEF2, s, true);
                // The left half steps backward with wrap-around. Adding length first keeps the
                // value non-negative: index 0 of 3 gives (0 + 3 - 1) % 3 = 2.
                region(bx, y + 4, bw / 2, 16, () -> {
                    mode.index = (mode.index + mode.options.length - 1) % mode.options.length;
                    QolConfig.markDirty();
                }, null);
                // The right half steps forward: index 2 of 3 wraps to 0. It takes the odd unit
                // when bw is odd.
                region(bx + bw / 2, y + 4, bw - bw / 2, 16, () -> {
                    mode.index = (mode.index + 1) % mode.options.length;
                    QolConfig.markDirty();
                }, null);
            }
        } else if (setting instanceof Setting.Tint tint) {
            int size = 11;
            int step = size + 5;
            int cx = right - size;
            // Swatches go right to left, 16 apart, so the last palette entry is rightmost.
            for (int i = Setting.Tint.PALETTE.length - 1; i >= 0; i--) {
                float sl = anim("tint:" + id + i, tint.index == i);
                float hv = anim("tinth:" + id + i, hover(cx - 2, y + 4, size + 4, 16));
                // (24 - 11) / 2 is integer division, giving 6.
                int cy = y + (ROW_H - size) / 2;
                // The selection ring sits 3 outside the swatch and fades with the selection
                // animation.
                if (sl > 0.01f) d.border(cx - 3, cy - 3, size + 6, size + 6, (size + 6) / 2,
                        Theme.alpha(0xFFFFFFFF, 0.9f * sl));
                d.dot(cx, cy, size, Setting.Tint.PALETTE[i]);
                d.border(cx, cy, size, size, size / 2, Theme.alpha(0xFFFFFFFF, 0.15f + 0.3f * hv));
                int index = i;
                region(cx - 2, y + 4, size + 4, 16, () -> {
                    tint.index = index;
                    QolConfig.markDirty();
                }, null);
                cx -= step;
            }
        }
    }

    /**
     * KeyMapping.resetMapping rebuilds the client's key lookup so the new key takes effect. Saving
     * the options makes the binding persist.
     */
    private static void bind(KeyMapping mapping, InputConstants.Key key) {
        mapping.setKey(key);
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    private void applySlider(float canvasMouseX) {
        // The position along the track, clamped to 0..1, is mapped linearly onto min..max. With a
        // track at 300, 120 wide, the mouse at 360 gives 0.5, which is 5 on a 0..10 slider.
        double t = Math.max(0, Math.min(1, (double) (canvasMouseX - dragX) / dragW));
        dragging.set(dragging.min + t * (dragging.max - dragging.min));
    }

    @Override
    protected boolean pressed(double x, double y, int button) {
        // Any button cancels key capture, even a press that then does something else.
        if (listening != null) {
            listening = null; // a click cancels key capture
        }
        // Only the left button can grab a slider; other buttons are not claimed here.
        if (button != 0) return false;
        float cx = canvasX(x), cy = canvasY(y);
        for (SliderHit hit : sliderHits) {
            // The test uses canvas coordinates, with 4 units of slack on each side of the track
            // and the full row height.
            if (cx >= hit.x - 4 && cx < hit.x + hit.w + 4 && cy >= hit.y && cy < hit.y + ROW_H) {
                dragging = hit.slider;
                dragX = hit.x;
                dragW = hit.w;
                // The value jumps to the pressed point at once, before any drag.
                applySlider(cx);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void dragged(double x, double y, int button) {
        if (dragging != null) applySlider(canvasX(x));
    }

    @Override
    protected void released(double x, double y, int button) {
        // Marked dirty once on release, not on every drag step.
        if (dragging != null) {
            dragging = null;
            QolConfig.markDirty();
        }
    }

    @Override
    protected boolean scrolled(double x, double y, double amount) {
        // 30 units per wheel step, clamped to the current content. A positive amount scrolls
        // toward the top. The wheel is always claimed.
        scrollTarget = Math.max(0, Math.min(maxScroll, scrollTarget - (float) amount * 30f));
        return true;
    }

    @Override
    protected boolean key(KeyEvent event) {
        if (listening != null) {
            // Capture ends before binding, so the same press is not read again as navigation.
            Module target = listening;
            listening = null;
            // Escape unbinds the key instead of binding Escape.
            bind(target.key, event.isEscape() ? InputConstants.UNKNOWN : InputConstants.getKey(event));
            return true;
        }
        if (editName != null) {
            if (event.isEscape()) {
                editName = null;
                renaming = null;
            } else if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                commitEdit();
            } else if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !editName.isEmpty()) {
                // Removes a whole code point, so a character outside the BMP is never split into
                // half a surrogate pair.
                editName = editName.substring(0, editName.offsetByCodePoints(editName.length(), -1));
            }
            // While editing, every key is claimed, so Escape or the menu key cannot leave the
            // screen.
            return true;
        }
        if (event.isEscape()) {
            // Escape goes back one level: from profiles to the grid, from a settings page to its
            // parent or the grid, or closes the menu from the grid. A settings page opened from
            // the HUD editor closes straight back to it.
            if (profiles) showPage(null);
            else if (open != null && !(parent instanceof HudEditorScreen)) showPage(open.parent);
            else back();
            return true;
        }
        // Backspace edits the search only on the grid, and resets scroll because the list changes.
        if (open == null && !profiles && event.key() == GLFW.GLFW_KEY_BACKSPACE && !search.isEmpty()) {
            search = search.substring(0, search.offsetByCodePoints(search.length(), -1));
            scrollTarget = 0;
            return true;
        }
        // The key that opened the menu closes it again, as long as you are not typing
        if ((profiles || search.isEmpty()) && QolClientMod.menuKey().matches(event)) {
            back();
            return true;
        }
        return false;
    }

    @Override
    protected void typed(int codepoint) {
        if (editName != null) {
            // Printable code points only (32 and up, excluding DEL 127). The name is limited to 32
            // code points.
            if (codepoint >= 32 && codepoint != 127 && editName.codePointCount(0, editName.length()) < 32) {
                editName += new String(Character.toChars(codepoint));
            }
            return;
        }
        // The profiles page, settings pages and key capture ignore typing; only the grid feeds the
        // search.
        if (profiles) return;
        if (open != null || listening != null) return;
        // The search is limited by length(), so a character that needs a surrogate pair counts as
        // 2 of its 24.
        if (codepoint >= 32 && codepoint != 127 && search.length() < 24) {
            search += new String(Character.toChars(codepoint));
            scrollTarget = 0;
        }
    }

    @Override
    public void removed() {
        // Asks QolConfig to save due changes, passing true, before the base screen's own removal.
        QolConfig.saveIfDue(true);
        super.removed();
    }
}
