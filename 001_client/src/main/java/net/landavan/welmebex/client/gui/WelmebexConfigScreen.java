/*
 * Draws the settings window and turns clicks in it into config changes. Each call to drawContent
 * lays out the panel, the page rail, a scrolling list and the footer buttons, then runs the method
 * for the selected page. Each page method calls the row helpers, which draw at the shared cursor
 * rowY, register a click region and move rowY down. drawContent resets rowY after beginScroll and
 * before the page runs, then passes the height the rows used to endScroll. Clicks either call
 * WelmebexClientMod setters or edit a config sub-object and then call persistConfig.
 */
package net.landavan.welmebex.client.gui;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.config.WelmebexConfigData;
import net.landavan.welmebex.client.fx.FxStyle;
import net.landavan.welmebex.client.fx.HitFx;
import net.landavan.welmebex.client.gui.ui.FancyScreen;
import net.landavan.welmebex.client.model.RatingDisplay;
import net.landavan.welmebex.client.notify.Notifications;
import net.landavan.welmebex.client.qol.QolFeatureRegistry;

/**
 * Settings menu: left rail with nine pages (General, Tablist, Nametag,
 * Auto-Kit, Discord, Social, Alerts, Menus, Effects), content on the right.
 */
public class WelmebexConfigScreen extends FancyScreen {
    /**
     * Order matters: drawContent's switch maps index i to the i-th page method, and PAGE_ICONS is
     * read with the same index, so a new page needs an entry here, an icon and a case.
     */
    private static final String[] PAGES = {"General", "Tablist", "Nametag", "Auto-Kit", "Discord", "Social", "Alerts", "Menus", "Effects"};
    // One icon per rail page.
    private static final String[] PAGE_ICONS = {"nether", "smp", "pearl", "sword", "trident", "uhc", "icon:bell", "icon:comparator", "crystal"};
    /**
     * Cycle order for nextStyle; styleLabel turns each value into the text shown in the pill.
     */
    private static final String[] STYLES = {"toast", "chat", "both"};
    /**
     * Toast durations in seconds, stepped through in this order by the "Toast duration" row; a
     * stored value not in the list moves to 3.
     */
    private static final int[] TOAST_SECONDS = {3, 5, 8, 12};
    /**
     * Cycle order for nextCategory; after "smp" the cycle wraps to "uhc".
     */
    private static final String[] CATEGORIES = {"uhc", "sword", "axe", "crystal", "pot", "nethpot", "mace", "bow", "vanilla", "smp"};
    // Palette for the clan glows (null = default colour).
    private static final String[] GLOW_COLORS = {null, "#ff2f2f", "#38bdf8", "#22c55e", "#f59e0b", "#a855f7", "#f97316", "#ec4899"};
    /**
     * Each row is ROW_H tall and is followed by ROW_GAP, so every row helper moves rowY down by 41
     * pixels.
     */
    private static final int ROW_H = 36;
    private static final int ROW_GAP = 5;

    /**
     * Index into PAGES, 0 to 8, changed only by the rail regions; it also keys the scroll state
     * and the row ids, so each page keeps its own scroll offset and hover animations.
     */
    private int page = 0;
    /**
     * Y position of the next row. drawContent sets it to listTop minus the scroll offset on each
     * call, and rows add 41 to it (the effects notice adds 16).
     */
    private int rowY;

    /**
     * The constructor reference serves as a factory that receives the parent object.
     */
    public static void openFromCommand() {
        showWithCurrentParent(WelmebexConfigScreen::new);
    }

    public WelmebexConfigScreen(Object parent) {
        super("WelmeBex Settings", parent);
    }

    /**
     * Slider drags are tried first so that a press on a slider starts a drag and does not also
     * reach the row's click region below it.
     */
    @Override protected boolean onClick(double x, double y, int button) {
        if (beginSliderDrag(x, y, button)) return true;
        return super.onClick(x, y, button);
    }

    /**
     * Rebuilds the whole layout on every call; all values are re-read from the config, so a change
     * made by a click shows on the next call.
     */
    @Override protected void drawContent() {
        // panel returns {x, y, width, height}, and compact mode shrinks the logo, the spacing and
        // the footer.
        int[] p = panel(580, 392);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        boolean compact = compact(ph);

        int logoW = logo(px + 18, py + (compact ? 10 : 14), compact ? 1.2f : 1.5f);
        subtitle("SETTINGS", px + 18 + logoW + 10, py + (compact ? 12 : 19));
        closeButton(px, py, pw);

        // Panels narrower than 400 pixels get a 96-pixel rail instead of 124.
        int sideW = pw < 400 ? 96 : 124;
        int top = py + (compact ? 34 : 44);
        int footerH = compact ? 38 : 52;
        int bottom = py + ph - footerH;

        // Rail. The item size adapts to the available height.
        int itemH = clampInt((bottom - top - 4) / PAGES.length - 3, 12, 30);
        // Example for itemH: with a 392-high, non-compact panel, top to bottom is 296, so itemH =
        // (296 - 4) / 9 - 3 = 29, inside the 12 to 30 clamp. pos then eases toward the page index,
        // so the highlight glides between rows.
        float pos = anim("side", page, 14f);
        // Rows sit itemH + 3 apart, and a fractional pos places the highlight between two rows
        // while it moves.
        int hy = top + 2 + Math.round(pos * (itemH + 3));
        rrect(px + 12, hy, sideW - 4, itemH, 5, 0xFF1F1F29);
        rect(px + 12, hy + 6, 3, itemH - 12, 0xFFF97316);
        for (int i = 0; i < PAGES.length; i++) {
            int y = top + 2 + i * (itemH + 3);
            boolean hovered = isHover(px + 12, y, sideW - 4, itemH);
            float hv = anim("sidehover:" + i, hovered);
            // Small windows drop the icon so the label keeps its room.
            if (itemH >= 24) item(PAGE_ICONS[i], px + 22, y + (itemH - 16) / 2, 1f);
            text(PAGES[i], px + (itemH >= 24 ? 44 : 22), y + (itemH - 8) / 2,
                    i == page ? 0xFFF4F4F5 : mix(0xFFA1A1AA, 0xFFF4F4F5, hv));
            // The loop variable changes, so the lambda captures a final copy of it.
            final int index = i;
            // Selecting a page also switches the scroll key, so the new page opens at its own
            // stored offset.
            region(px + 12, y, sideW - 4, itemH, () -> page = index, null);
        }
        rect(px + sideW + 12, top, 1, bottom - top, 0x22FFFFFF);

        int cx1 = px + sideW + 22;
        int cx2 = px + pw - 14;
        // Page heading in the accent colour, above the scrolling list.
        text(PAGES[page].toUpperCase(), cx1, top + 2, 0xFFF97316);

        int listTop = top + 16;
        // The scroll key includes the page, so each page keeps its own offset; the returned offset
        // is used to shift the rows up.
        int scroll = beginScroll("page:" + page, cx1 - 4, listTop, cx2 + 4, bottom);
        rowY = listTop - scroll;
        int width = cx2 - cx1 - 6;
        // page is only set from the rail, which offers 0 to 8, so the empty default branch draws
        // nothing.
        switch (page) {
            case 0 -> general(cx1, width);
            case 1 -> tablist(cx1, width);
            case 2 -> nametag(cx1, width);
            case 3 -> autoKit(cx1, width);
            case 4 -> discord(cx1, width);
            case 5 -> social(cx1, width);
            case 6 -> alerts(cx1, width);
            case 7 -> menus(cx1, width);
            case 8 -> effects(cx1, width);
            default -> {}
        }
        // rowY + scroll - listTop is the total height the rows used, plus 4 pixels of padding; for
        // example, five toggle rows give 5 * 41 + 4 = 209.
        endScroll("page:" + page, rowY + scroll - listTop + 4);

        rect(px + 14, bottom + 6, pw - 28, 1, 0x22FFFFFF);

        int btnH = compact ? 22 : 26;
        int fy = py + ph - footerH + (footerH - btnH) / 2 + 1;
        // Example: with pw = 580, doneW = min(190, 193) = 190 and resetW = min(130, 145) = 130;
        // both buttons are right-aligned with an 8-pixel gap.
        int doneW = Math.min(190, pw / 3);
        int resetW = Math.min(130, pw / 4);
        // resetConfig runs on click; since every row re-reads its value on each draw, the reset
        // values show on the next call.
        button("reset", px + pw - 18 - doneW - 8 - resetW, fy, resetW, btnH, "RESET", Style.SECONDARY, true, WelmebexClientMod::resetConfig);
        button("done", px + pw - 18 - doneW, fy, doneW, btnH, "DONE", Style.PRIMARY, true, this::goBack);
        // utilW holds the UTILITIES width plus its gap, but the code below only tests whether it
        // is zero.
        int utilW = 0;
        // UTILITIES only when utilities are registered; the hint below is
        // only drawn without it and with enough room.
        if (QolFeatureRegistry.hasMenu()) {
            utilW = Math.min(110, pw / 5);
            button("utilities", px + 18, fy, utilW, btnH, "UTILITIES",
                    Style.SECONDARY, true, QolFeatureRegistry::openMenu);
            utilW += 8;
        }
        String hint = "Changes are saved instantly.";
        // The hint needs the panel width minus 36 of margins, both buttons, the 8 gap and 12 more;
        // at pw = 580 that leaves 580 - 36 - 190 - 130 - 8 - 12 = 204 pixels.
        if (utilW == 0 && pw - 36 - doneW - resetW - 8 - 12 >= textWidth(hint)) {
            text(hint, px + 18, fy + (btnH - 8) / 2, 0xFF71717A);
        }

    }

    /**
     * The everyday switches.
     */
    private void general(int x, int w) {
        // The value "OPEN" makes this choice row act as a plain button; null means no colour dot.
        choiceRow(x, w, "Queue menu", "Open the queue, also while you play on another server.", "OPEN", null,
                MatchmakingScreen::open);
        toggleRow(x, w, "Tablist badges", "Show tiers next to names in the player list.",
                WelmebexClientMod.isTablistEnabled(), WelmebexClientMod::setTablistEnabled);
        toggleRow(x, w, "Nametag badges", "Show tiers above player heads.",
                WelmebexClientMod.isNametagEnabled(), WelmebexClientMod::setNametagEnabled);
        // A null or blank category shows as "disabled"; a click from there goes to "uhc", and
        // after that the cycle only moves among the ten categories.
        choiceRow(x, w, "Category", "Which ladder the badges show.",
                value(WelmebexClientMod.getSelectedCategory()), null,
                () -> WelmebexClientMod.setSelectedCategory(nextCategory(WelmebexClientMod.getSelectedCategory())));
        // The slider rounds to steps of 0.05 within -0.5 to 1.0; the Height row on the Nametag
        // page writes the same setting.
        sliderRow(x, w, "Nametag distance", "Height of the badge above the head.",
                WelmebexClientMod.getNametagDistance(), -0.5, 1.0, WelmebexClientMod::setNametagDistance);
        // FastNames and NametagBackground are looked up through reflection;
        // the rows are skipped when the mod lacks them.
        optionalToggleRow(x, w, "Fast names", "Cheaper nametag rendering for crowded servers.", "FastNames");
        // Drawn only when WelmebexClientMod exposes isNametagBackgroundEnabled and
        // setNametagBackgroundEnabled; otherwise the row is left out and takes no space.
        optionalToggleRow(x, w, "Name background", "Dark box behind the nametag badge.", "NametagBackground");
    }

    private void tablist(int x, int w) {
        toggleRow(x, w, "Tablist badges", "Main switch for everything added to the player list.",
                WelmebexClientMod.isTablistEnabled(), WelmebexClientMod::setTablistEnabled);
        // save writes the field and then calls persistConfig; the other toggles here call setters
        // on WelmebexClientMod instead.
        toggleRow(x, w, "Kit icon", "The kit icon in front of the badges. Only shown while a source below is on.",
                WelmebexClientMod.getConfig().tablist_kit_icon,
                save(v -> WelmebexClientMod.getConfig().tablist_kit_icon = v));
        // What the WelmeBex badge shows.
        choiceRow(x, w, "Rating shown", "What the WelmeBex badge shows: the tier (HT1 to LT5), the Elo number or both.",
                RatingDisplay.label(
                        WelmebexClientMod.getConfig().rating_display), null, () -> {
                    // rating_display is one config field, so this row and the one on the Nametag
                    // page always show and change the same value.
                    WelmebexClientMod.getConfig().rating_display =
                            RatingDisplay.next(
                                    WelmebexClientMod.getConfig().rating_display);
                    WelmebexClientMod.persistConfig();
                });
        // any is computed while the row is drawn, and the click lambda uses that snapshot.
        // Example: if only MCTiers is on, any is true, the pill reads "ALL OFF" and a click turns
        // all six sources off.
        boolean any = WelmebexClientMod.isWelmebexTabBadgeEnabled()
                || WelmebexClientMod.isMctiersTabBadgeEnabled()
                || WelmebexClientMod.isPvptiersTabBadgeEnabled()
                || WelmebexClientMod.isSubtiersTabBadgeEnabled()
                || WelmebexClientMod.isMcpvpTabBadgeEnabled()
                || WelmebexClientMod.isFlowpvpTabBadgeEnabled();
        choiceRow(x, w, "All sources", "Turns every source below on or off at once.", any ? "ALL OFF" : "ALL ON", null, () -> {
            // A single value goes to all six setters, so after a click the sources always agree.
            boolean on = !any;
            WelmebexClientMod.setWelmebexTabBadgeEnabled(on);
            WelmebexClientMod.setMctiersTabBadgeEnabled(on);
            WelmebexClientMod.setPvptiersTabBadgeEnabled(on);
            WelmebexClientMod.setSubtiersTabBadgeEnabled(on);
            WelmebexClientMod.setMcpvpTabBadgeEnabled(on);
            WelmebexClientMod.setFlowpvpTabBadgeEnabled(on);
        });
        // One row per source.
        toggleRow(x, w, "WelmeBex", "Rating from the WelmeBex ladders.",
                WelmebexClientMod.isWelmebexTabBadgeEnabled(), WelmebexClientMod::setWelmebexTabBadgeEnabled);
        toggleRow(x, w, "MCTiers", "Community tier from mctiers.com.",
                WelmebexClientMod.isMctiersTabBadgeEnabled(), WelmebexClientMod::setMctiersTabBadgeEnabled);
        toggleRow(x, w, "PvPTiers", "Community tier from pvptiers.",
                WelmebexClientMod.isPvptiersTabBadgeEnabled(), WelmebexClientMod::setPvptiersTabBadgeEnabled);
        toggleRow(x, w, "SubTiers", "Extra mode coverage from SubTiers.",
                WelmebexClientMod.isSubtiersTabBadgeEnabled(), WelmebexClientMod::setSubtiersTabBadgeEnabled);
        toggleRow(x, w, "MCPVP", "Rank from mcpvp.",
                WelmebexClientMod.isMcpvpTabBadgeEnabled(), WelmebexClientMod::setMcpvpTabBadgeEnabled);
        toggleRow(x, w, "PvPHQ", "Rank from PvPHQ.",
                WelmebexClientMod.isFlowpvpTabBadgeEnabled(), WelmebexClientMod::setFlowpvpTabBadgeEnabled);
    }

    /**
     * Same layout as the tablist page but with the nametag setters, plus clan tag, height and
     * background rows.
     */
    private void nametag(int x, int w) {
        toggleRow(x, w, "Nametag badges", "Main switch for everything drawn above player heads.",
                WelmebexClientMod.isNametagEnabled(), WelmebexClientMod::setNametagEnabled);
        toggleRow(x, w, "Kit icon", "The kit icon in front of the badges. Only shown while a source below is on.",
                WelmebexClientMod.getConfig().nametag_kit_icon,
                save(v -> WelmebexClientMod.getConfig().nametag_kit_icon = v));
        // Same setting as on the tablist page.
        choiceRow(x, w, "Rating shown", "What the WelmeBex badge shows: the tier (HT1 to LT5), the Elo number or both.",
                RatingDisplay.label(
                        WelmebexClientMod.getConfig().rating_display), null, () -> {
                    WelmebexClientMod.getConfig().rating_display =
                            RatingDisplay.next(
                                    WelmebexClientMod.getConfig().rating_display);
                    WelmebexClientMod.persistConfig();
                });
        // Same snapshot logic as on the tablist page, over the six nametag flags.
        boolean any = WelmebexClientMod.isWelmebexNametagBadgeEnabled()
                || WelmebexClientMod.isMctiersNametagBadgeEnabled()
                || WelmebexClientMod.isPvptiersNametagBadgeEnabled()
                || WelmebexClientMod.isSubtiersNametagBadgeEnabled()
                || WelmebexClientMod.isMcpvpNametagBadgeEnabled()
                || WelmebexClientMod.isFlowpvpNametagBadgeEnabled();
        choiceRow(x, w, "All sources", "Turns every source below on or off at once.", any ? "ALL OFF" : "ALL ON", null, () -> {
            boolean on = !any;
            WelmebexClientMod.setWelmebexNametagBadgeEnabled(on);
            WelmebexClientMod.setMctiersNametagBadgeEnabled(on);
            WelmebexClientMod.setPvptiersNametagBadgeEnabled(on);
            WelmebexClientMod.setSubtiersNametagBadgeEnabled(on);
            WelmebexClientMod.setMcpvpNametagBadgeEnabled(on);
            WelmebexClientMod.setFlowpvpNametagBadgeEnabled(on);
        });
        // Uses the same setter as "Clan tags" on the Social page, so the two rows always show the
        // same state.
        toggleRow(x, w, "Clan tag", "Clan tag above the head, independent of the sources.",
                WelmebexClientMod.isClanTagsEnabled(), WelmebexClientMod::setClanTagsEnabled);
        sliderRow(x, w, "Height", "Height of the badge above the head.",
                WelmebexClientMod.getNametagDistance(), -0.5, 1.0, WelmebexClientMod::setNametagDistance);
        // Appears only if the reflective lookup finds the NametagBackground methods, as on the
        // General page.
        optionalToggleRow(x, w, "Name background", "Dark box behind the nametag badge.", "NametagBackground");
        toggleRow(x, w, "WelmeBex", "Rating from the WelmeBex ladders.",
                WelmebexClientMod.isWelmebexNametagBadgeEnabled(), WelmebexClientMod::setWelmebexNametagBadgeEnabled);
        toggleRow(x, w, "MCTiers", "Community tier from mctiers.com.",
                WelmebexClientMod.isMctiersNametagBadgeEnabled(), WelmebexClientMod::setMctiersNametagBadgeEnabled);
        toggleRow(x, w, "PvPTiers", "Community tier from pvptiers.",
                WelmebexClientMod.isPvptiersNametagBadgeEnabled(), WelmebexClientMod::setPvptiersNametagBadgeEnabled);
        toggleRow(x, w, "SubTiers", "Extra mode coverage from SubTiers.",
                WelmebexClientMod.isSubtiersNametagBadgeEnabled(), WelmebexClientMod::setSubtiersNametagBadgeEnabled);
        toggleRow(x, w, "MCPVP", "Rank from mcpvp.",
                WelmebexClientMod.isMcpvpNametagBadgeEnabled(), WelmebexClientMod::setMcpvpNametagBadgeEnabled);
        toggleRow(x, w, "PvPHQ", "Rank from PvPHQ.",
                WelmebexClientMod.isFlowpvpNametagBadgeEnabled(), WelmebexClientMod::setFlowpvpNametagBadgeEnabled);
    }

    private void autoKit(int x, int w) {
        toggleRow(x, w, "Auto-Kit", "Switch the ladder from the items you carry.",
                WelmebexClientMod.isAutoKitEnabled(), WelmebexClientMod::setAutoKitEnabled);
        // Fallback and current category use the same nextCategory cycle, so a null fallback
        // becomes "uhc" on the first click.
        choiceRow(x, w, "Fallback", "Used when no kit is recognised.", value(WelmebexClientMod.getAutoKitFallbackCategory()), null, () -> WelmebexClientMod.setAutoKitFallbackCategory(nextCategory(WelmebexClientMod.getAutoKitFallbackCategory())));
        // The same setting as the Category row on the General page.
        choiceRow(x, w, "Current", "The ladder in use right now.", value(WelmebexClientMod.getSelectedCategory()), null, () -> WelmebexClientMod.setSelectedCategory(nextCategory(WelmebexClientMod.getSelectedCategory())));
    }

    private void discord(int x, int w) {
        toggleRow(x, w, "Discord activity", "Show what you play in your Discord status.",
                WelmebexClientMod.isDiscordActivityEnabled(), WelmebexClientMod::setDiscordActivityEnabled);
        // The pill shows the current status as text; a click calls refreshDiscordActivity.
        choiceRow(x, w, "Status", "Click to reconnect.", String.valueOf(WelmebexClientMod.getDiscordActivityStatus()), null, WelmebexClientMod::refreshDiscordActivity);
    }

    private void social(int x, int w) {
        toggleRow(x, w, "Friends", "Friend list and online notices.", WelmebexClientMod.isFriendsEnabled(), WelmebexClientMod::setFriendsEnabled);
        toggleRow(x, w, "Clan tags", "Clan tag next to the name.", WelmebexClientMod.isClanTagsEnabled(), WelmebexClientMod::setClanTagsEnabled);
        toggleRow(x, w, "Clan glow", "Outline players by their clan relation.", WelmebexClientMod.isClanGlowEnabled(), WelmebexClientMod::setClanGlowEnabled);
        toggleRow(x, w, "Same clan glow", "Outline your own clan members.", WelmebexClientMod.isClanSelfGlowEnabled(), WelmebexClientMod::setClanSelfGlowEnabled);
        // Any mode other than "clan", null included, becomes "clan" on click; "clan" becomes
        // "green".
        choiceRow(x, w, "Same clan color", "Green or the clan's own color.", String.valueOf(WelmebexClientMod.getClanSelfGlowMode()), null, () -> WelmebexClientMod.setClanSelfGlowMode("clan".equals(WelmebexClientMod.getClanSelfGlowMode()) ? "green" : "clan"));
        toggleRow(x, w, "Ally glow", "Outline allied clans.", WelmebexClientMod.isClanAllyGlowEnabled(), WelmebexClientMod::setClanAllyGlowEnabled);
        toggleRow(x, w, "Enemy glow", "Outline enemy clans.", WelmebexClientMod.isClanEnemyGlowEnabled(), WelmebexClientMod::setClanEnemyGlowEnabled);
        // An unset colour shows as "default", with the dot drawn in the fallback hex. A click
        // steps through GLOW_COLORS, and after the last entry it returns to null.
        choiceRow(x, w, "Enemy color", "Click to cycle, right click to go back.",
                colorLabel(WelmebexClientMod.getClanEnemyGlowColor(), "#ff2f2f"),
                WelmebexClientMod.getClanEnemyGlowColor() == null ? "#ff2f2f" : WelmebexClientMod.getClanEnemyGlowColor(),
                () -> WelmebexClientMod.setClanEnemyGlowColor(nextGlowColor(WelmebexClientMod.getClanEnemyGlowColor())));
        choiceRow(x, w, "Ally color", "Click to cycle.",
                colorLabel(WelmebexClientMod.getClanAllyGlowColor(), "#38bdf8"),
                WelmebexClientMod.getClanAllyGlowColor() == null ? "#38bdf8" : WelmebexClientMod.getClanAllyGlowColor(),
                () -> WelmebexClientMod.setClanAllyGlowColor(nextGlowColor(WelmebexClientMod.getClanAllyGlowColor())));
        choiceRow(x, w, "Clan color", "Click to cycle.",
                colorLabel(WelmebexClientMod.getClanClanGlowColor(), "#22c55e"),
                WelmebexClientMod.getClanClanGlowColor() == null ? "#22c55e" : WelmebexClientMod.getClanClanGlowColor(),
                () -> WelmebexClientMod.setClanClanGlowColor(nextGlowColor(WelmebexClientMod.getClanClanGlowColor())));
    }

    /**
     * Returns the notify object held by the config, so assignments to its fields change the config
     * directly; callers then call persistConfig to store them.
     */
    private static WelmebexConfigData.Notify alertPrefs() {
        return WelmebexClientMod.getConfig().notify;
    }

    /**
     * Same as alertPrefs, for the menus section of the config.
     */
    private static WelmebexConfigData.Menus menus() {
        return WelmebexClientMod.getConfig().menus;
    }

    /**
     * Turns a Consumer<Boolean> into a BoolSetter that writes the value and then saves, so every
     * toggle built this way is stored at once.
     */
    private static BoolSetter save(Consumer<Boolean> apply) {
        return v -> {
            apply.accept(v);
            WelmebexClientMod.persistConfig();
        };
    }

    /**
     * "toast" and any value not listed here show as "Toast".
     */
    private static String styleLabel(String style) {
        return switch (style) {
            case "chat" -> "Chat";
            case "both" -> "Toast + chat";
            default -> "Toast";
        };
    }

    /**
     * Steps toast to chat to both and back to toast; a null or unknown value becomes "toast",
     * since equals never matches it.
     */
    private static String nextStyle(String style) {
        for (int i = 0; i < STYLES.length; i++) {
            if (STYLES[i].equals(style)) return STYLES[(i + 1) % STYLES.length];
        }
        return STYLES[0];
    }

    private void alerts(int x, int w) {
        WelmebexConfigData.Notify n = alertPrefs();
        // n.toasts is written through save, so the new value is stored right away.
        toggleRow(x, w, "Toasts", "Notices in the top right corner. Off sends everything to chat.",
                n.toasts, save(v -> n.toasts = v));
        choiceRow(x, w, "Online notices", "Where friend and clan online notices show up.",
                styleLabel(n.presence_style), null,
                () -> { n.presence_style = nextStyle(n.presence_style); WelmebexClientMod.persistConfig(); });
        toggleRow(x, w, "Friend online", "A friend comes online.", n.friend_online, save(v -> n.friend_online = v));
        toggleRow(x, w, "Friend offline", "A friend goes offline.", n.friend_offline, save(v -> n.friend_offline = v));
        toggleRow(x, w, "Clan online", "A clan member comes online.", n.clan_online, save(v -> n.clan_online = v));
        toggleRow(x, w, "Clan offline", "A clan member goes offline.", n.clan_offline, save(v -> n.clan_offline = v));
        choiceRow(x, w, "Invites", "Duel, friend and clan invites. Toasts have buttons in chat, ESC and inventory.",
                styleLabel(n.invite_style), null,
                () -> { n.invite_style = nextStyle(n.invite_style); WelmebexClientMod.persistConfig(); });
        toggleRow(x, w, "Match found", "Toast when the queue found a match.", n.match_found, save(v -> n.match_found = v));
        toggleRow(x, w, "Sound", "Play a sound for invites and online notices.", n.sound, save(v -> n.sound = v));
        // The label reads the stored seconds directly, so a value outside TOAST_SECONDS is still
        // shown as it is.
        choiceRow(x, w, "Toast duration", "How long each toast stays. Several play one after another.",
                n.toast_seconds + " s", null, () -> {
                    // The loop does not stop early; it keeps the successor of the matching entry.
                    // Example: 5 becomes 8, 12 wraps to 3, and 7 (no match) becomes 3.
                    int next = TOAST_SECONDS[0];
                    for (int i = 0; i < TOAST_SECONDS.length; i++) {
                        if (TOAST_SECONDS[i] == n.toast_seconds) next = TOAST_SECONDS[(i + 1) % TOAST_SECONDS.length];
                    }
                    n.toast_seconds = next;
                    WelmebexClientMod.persistConfig();
                });
        // Shows a sample notice in the current style.
        choiceRow(x, w, "Preview", "Shows a sample toast in game.", "SHOW", null, () ->
                Notifications.info("EXAMPLE", "This is how a notice looks", 0xFFF97316));
    }

    private void menus(int x, int w) {
        WelmebexConfigData.Menus m = menus();
        toggleRow(x, w, "Compact menus", "Tighter spacing in all WelmeBex menus.", m.compact, save(v -> m.compact = v));
        toggleRow(x, w, "Badges", "Red counters for open invites on the icon buttons.", m.badges, save(v -> m.badges = v));
        toggleRow(x, w, "Queue button", "Icon button in the pause and multiplayer screen.", m.button_queue, save(v -> m.button_queue = v));
        toggleRow(x, w, "Friends button", "Icon button in the pause and multiplayer screen.", m.button_friends, save(v -> m.button_friends = v));
        toggleRow(x, w, "Clan button", "Icon button in the pause and multiplayer screen.", m.button_clan, save(v -> m.button_clan = v));
        toggleRow(x, w, "Lookup button", "Icon button in the pause and multiplayer screen.", m.button_lookup, save(v -> m.button_lookup = v));
        toggleRow(x, w, "Settings button", "The settings stay reachable with the hotkey and /welmebex.", m.button_settings, save(v -> m.button_settings = v));
        // The description lists the pinned kits, joined with commas. When the list is empty the
        // pill reads "none", but a click still clears the list and saves.
        choiceRow(x, w, "Favorite kits",
                m.favorite_kits.isEmpty() ? "Right click a kit in the queue menu to pin it."
                        : String.join(", ", m.favorite_kits),
                m.favorite_kits.isEmpty() ? "none" : "CLEAR", null, () -> {
                    m.favorite_kits.clear();
                    WelmebexClientMod.persistConfig();
                });
    }

    /** Hit effects and Elo aura. */
    private void effects(int x, int w) {
        // Edits the hit_effects object held by the config; each row writes a field and then saves.
        WelmebexConfigData.HitEffects e =
                WelmebexClientMod.getConfig().hit_effects;
        HitFx fx = HitFx.get();
        // When the effects are not supported a grey notice is drawn and rowY moves down 16 to make
        // room. The settings rows below are drawn either way.
        if (!fx.isSupported()) {
            text("Hit effects need the Minecraft 26.3 build of the mod.", x + 2, rowY + 2, 0xFF71717A);
            rowY += 16;
        }
        toggleRow(x, w, "Hit effects", "Shader effects and sounds when your hit lands.", e.enabled, save(v -> e.enabled = v));
        choiceRow(x, w, "Hit style", FxStyle.hint(e.style),
                FxStyle.label(e.style), null,
                () -> { e.style = FxStyle.next(e.style); WelmebexClientMod.persistConfig(); });
        toggleRow(x, w, "World shader", "Waves run through the world, bend the image and shift its colours.", e.post, save(v -> e.post = v));
        toggleRow(x, w, "Particles", "Soft flash, shockwave and sparks on the target.", e.world, save(v -> e.world = v));
        toggleRow(x, w, "Screen effects", "Soft pulse at the screen edge for combos and kills.", e.screen, save(v -> e.screen = v));
        toggleRow(x, w, "Sounds", "Hit, crit, combo and kill sounds. The pitch climbs with the combo.", e.sounds, save(v -> e.sounds = v));
        toggleRow(x, w, "Combo counter", "Counter next to the crosshair. Resets when you get hit.", e.combo_counter, save(v -> e.combo_counter = v));
        // Sliders hand over values already rounded to 0.05, and the lambda saves after each one.
        sliderRow(x, w, "Intensity", "Size and brightness of the effects.", e.intensity, 0.4, 1.5, v -> { e.intensity = v; WelmebexClientMod.persistConfig(); });
        sliderRow(x, w, "Particle opacity", "Lower keeps the enemy easier to see.", e.opacity, 0.15, 1.0, v -> { e.opacity = v; WelmebexClientMod.persistConfig(); });
        sliderRow(x, w, "Volume", "Loudness of the effect sounds.", e.volume, 0.0, 1.0, v -> { e.volume = v; WelmebexClientMod.persistConfig(); });
        // The preview button appears only when HitFx reports support, as the preview needs it.
        if (fx.isSupported()) {
            choiceRow(x, w, "Preview", "Fires a sample in front of you. Close the menu in a world to see it.", "PLAY", null, () -> fx.playPreview("combo"));
        }
        // Elo aura.
        WelmebexConfigData.Aura aura = WelmebexClientMod.getConfig().aura;
        // The aura settings live in their own config object, with the same write-then-save
        // pattern.
        toggleRow(x, w, "Elo aura", "Energy around players by their rating. Lightning from high Elo on.", aura.enabled, save(v -> aura.enabled = v));
        choiceRow(x, w, "Aura style", FxStyle.hint(aura.style),
                FxStyle.label(aura.style), null,
                () -> { aura.style = FxStyle.next(aura.style); WelmebexClientMod.persistConfig(); });
        toggleRow(x, w, "Own aura", "Show your own aura (third person, sigil at your feet).", aura.self, save(v -> aura.self = v));
        toggleRow(x, w, "Aura lightning", "Arcs over the body and strikes into the ground at the top.", aura.lightning, save(v -> aura.lightning = v));
        toggleRow(x, w, "Aura sounds", "Crackle when a strike hits the ground.", aura.sounds, save(v -> aura.sounds = v));
        sliderRow(x, w, "Aura strength", "How strong every aura looks.", aura.intensity, 0.3, 1.5, v -> { aura.intensity = v; WelmebexClientMod.persistConfig(); });
    }

    /**
     * Draws the row frame, the label and the description, which is cut to the width left after
     * reserve pixels for the control on the right. It does not move rowY; each caller does that
     * after adding its control.
     */
    private void rowBase(int x, int w, String label, String desc, String id, int reserve) {
        boolean hovered = isHover(x, rowY, w, ROW_H);
        float hv = anim("row:" + id, hovered);
        rrect(x, rowY, w, ROW_H, 5, mix(0xFF2B2B36, 0xFF3A3A46, hv));
        rrect(x + 1, rowY + 1, w - 2, ROW_H - 2, 4, mix(0xFF16161D, 0xFF1E1E28, hv));
        text(label, x + 12, rowY + 7, 0xFFF4F4F5);
        text(fit(desc, w - reserve - 20), x + 12, rowY + 20, 0xFF71717A);
    }

    /**
     * The id joins page and label, so rows with the same label on different pages keep separate
     * animation state.
     */
    private void toggleRow(int x, int w, String label, String desc, boolean value, BoolSetter setter) {
        String id = page + ":" + label;
        rowBase(x, w, label, desc, id, 90);
        textRight(value ? "ON" : "OFF", x + w - 54, rowY + 14, value ? 0xFFF97316 : 0xFF71717A);
        // Both the switch and the whole row call the setter with the inverse of the value captured
        // while drawing.
        toggle(id, x + w - 44, rowY + 11, value, () -> setter.set(!value));
        region(x, rowY, w, ROW_H, () -> setter.set(!value), null);
        rowY += ROW_H + ROW_GAP;
    }

    /** A toggle found through reflection; when the mod lacks it, no row is
     * drawn. */
    private void optionalToggleRow(int x, int w, String label, String desc, String name) {
        try {
            Method getter = WelmebexClientMod.class.getMethod("is" + name + "Enabled");
            Method setter = WelmebexClientMod.class.getMethod("set" + name + "Enabled", boolean.class);
            boolean value = (Boolean) getter.invoke(null);
            toggleRow(x, w, label, desc, value, v -> {
                try { setter.invoke(null, v); } catch (ReflectiveOperationException ignored) {}
            });
        } catch (ReflectiveOperationException ignored) {
            // Mod side not available, nothing to show.
        }
    }

    /**
     * The whole row is clickable and runs next. The pill is at least 70 wide and grows with the
     * text by 28, plus 14 with a dot. Example: text 50 wide gives 78, or 92 with a swatch.
     */
    private void choiceRow(int x, int w, String label, String desc, String value, String swatchHex, Runnable next) {
        String id = page + ":" + label;
        rowBase(x, w, label, desc, id, 110);
        int pillW = Math.max(70, textWidth(value) + 28 + (swatchHex != null ? 14 : 0));
        int pillX = x + w - pillW - 10;
        int pillY = rowY + 9;
        boolean hovered = isHover(pillX, pillY, pillW, 18);
        float hv = anim("pill:" + id, hovered);
        rrect(pillX, pillY, pillW, 18, 9, mix(0xFF2B2B35, 0xFFF97316, hv * 0.7f));
        rrect(pillX + 1, pillY + 1, pillW - 2, 16, 8, mix(0xFF101016, 0xFF2A1A0E, hv));
        int textX = pillX + 12;
        if (swatchHex != null) {
            // Colour dot in front of the value.
            int argb = parseColor(swatchHex);
            // parseColor returns 0 for an invalid hex, so the dot is skipped there; the text still
            // moves 12 pixels to the right.
            if (argb != 0) rrect(pillX + 8, pillY + 5, 8, 8, 4, argb);
            textX += 12;
        }
        // The value is cut to the pill's inner width, and its colour brightens on hover.
        text(fit(value, pillW - 24), textX, pillY + 5, hovered ? 0xFFF4F4F5 : 0xFFA1A1AA);
        region(x, rowY, w, ROW_H, next, null);
        rowY += ROW_H + ROW_GAP;
    }

    /** Next colour of the fixed glow palette, cycling. */
    private static String nextGlowColor(String current) {
        int idx = 0;
        for (int i = 0; i < GLOW_COLORS.length; i++) {
            if (Objects.equals(GLOW_COLORS[i], current)) { idx = i; break; }
        }
        return GLOW_COLORS[(idx + 1) % GLOW_COLORS.length];
    }

    /**
     * Accepts exactly six hex digits, with or without a leading "#", and forces full opacity;
     * "#38bdf8" gives 0xFF38BDF8. Null, "#fff" or non-hex text gives 0, which callers read as no
     * colour.
     */
    private static int parseColor(String hex) {
        if (hex == null) return 0;
        String h = hex.trim();
        if (h.startsWith("#")) h = h.substring(1);
        if (h.length() != 6) return 0;
        try { return 0xFF000000 | Integer.parseInt(h, 16); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * The value is shown with two decimals above a 138-wide slider. Each slider value is rounded
     * to the nearest 0.05 before the setter gets it: 0.537 * 20 = 10.74 rounds to 11, which gives
     * 0.55.
     */
    private void sliderRow(int x, int w, String label, String desc, double value, double min, double max, DoubleConsumer setter) {
        String id = page + ":" + label;
        rowBase(x, w, label, desc, id, 160);
        String shown = String.format("%.2f", value);
        textRight(shown, x + w - 12, rowY + 7, 0xFFF97316);
        slider(id, x + w - 150, rowY + 20, 138, min, max, value, v -> setter.accept(Math.round(v * 20.0) / 20.0));
        rowY += ROW_H + ROW_GAP;
    }

    /**
     * index starts at -1, so null or an unknown category maps to CATEGORIES[0], "uhc"; "smp" at
     * index 9 wraps to (9 + 1) % 10 = 0, also "uhc".
     */
    private static String nextCategory(String current) {
        int index = -1;
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (CATEGORIES[i].equals(current)) {
                index = i;
                break;
            }
        }
        return CATEGORIES[(index + 1) % CATEGORIES.length];
    }

    /**
     * Shows "disabled" for a null or blank category.
     */
    private static String value(String value) {
        return value == null || value.isBlank() ? "disabled" : value;
    }

    /** Label for a glow colour: the hex value, or "default" when unset. */
    private static String colorLabel(String hex, String defaultHex) {
        return hex == null ? "default" : hex;
    }

    /**
     * Takes a primitive boolean, so setters such as setTablistEnabled fit it as method references;
     * the lambdas built by save box the value into a Consumer<Boolean>.
     */
    private interface BoolSetter { void set(boolean value); }
}
