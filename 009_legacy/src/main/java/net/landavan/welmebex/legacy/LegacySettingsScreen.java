/*
 * Draws the settings panel every frame: a sidebar of nine pages, a scrollable column of rows for
 * the selected page, and a footer with Reset, Done and Lookup buttons. drawUi lays out the frame,
 * then calls one page method, which calls toggleRow, choiceRow or sliderRow in order. These row
 * helpers share the rowY cursor: drawUi seeds it from the scroll offset, each row advances it, and
 * its final value gives the content height passed to endScroll. Controls write straight into the
 * LegacyConfig from LegacyConfig.get() through BoolSetter, Runnable or DoubleConsumer callbacks,
 * then save it; choice rows cycle values through the fixed arrays below.
 */
package net.landavan.welmebex.legacy;

import java.util.Locale;
import java.util.Objects;

import net.landavan.welmebex.legacy.fx.FxStyle;
import net.landavan.welmebex.legacy.fx.HitFx;
import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

/**
 * Settings screen built on {@link LegacyScreen}: sidebar pages,
 * scrollable sections, and pill controls rendered by {@link LegacyUi}.
 */
public final class LegacySettingsScreen extends LegacyScreen {
    /**
     * The index into this array is the page number: the switch in drawUi maps each index to its
     * page method, and the sidebar divides its height by the array length, so adding a page means
     * changing both.
     */
    private static final String[] PAGES = {"General", "Tablist", "Nametag", "Auto-Kit", "Discord", "Social", "Alerts", "Menus", "Effects"};
    /**
     * The Fallback Category pill cycles through this order. A current value not in the list leaves
     * the index at 0, so the next click picks "sword", not "uhc".
     */
    private static final String[] CATEGORIES = {"uhc", "sword", "axe", "crystal", "pot", "nethpot", "mace", "bow", "vanilla", "smp"};
    /**
     * nextColor cycles through these swatches, comparing case-insensitively and wrapping from the
     * last entry back to the first.
     */
    private static final String[] GLOW_COLORS = {"#ff2f2f", "#38bdf8", "#22c55e", "#f59e0b", "#a855f7", "#f97316", "#ec4899"};
    private static final String[] STYLES = {"toast", "chat", "both"};
    /**
     * Toast Duration cycles through these values. A stored value not in the list counts as index
     * 0, so the next click gives 5.
     */
    private static final int[] TOAST_SECONDS = {3, 5, 8, 12};

    /**
     * Selected page index, set by the sidebar click regions. It is also part of every row id and
     * the scroll key, so each page keeps its own scroll position and hover animations.
     */
    private int page = 0;
    /**
     * Layout cursor for the current frame. Only valid during drawUi, where it is reset before the
     * page method runs.
     */
    private int rowY;
    /**
     * Each row takes ROW_H plus ROW_GAP, so the cursor moves down 39 pixels per row.
     */
    private static final int ROW_H = 34;
    private static final int ROW_GAP = 5;

    /**
     * Opens with a null parent.
     */
    public LegacySettingsScreen() { this(null); }

    public LegacySettingsScreen(class_388 parent) { super(parent); }

    /**
     * Rebuilds the whole layout each frame. Positions come from the panel rectangle, so nothing
     * here keeps pixel state between frames except page and the keyed animation and scroll state
     * held by ui.
     */
    @Override
    protected void drawUi(LegacyUi ui) {
        // ui.panel returns the panel rectangle as x, y, width, height, in that order.
        int[] p = ui.panel(580, 392);
        int px = p[0];
        int py = p[1];
        int pw = p[2];
        int ph = p[3];
        // Compact mode, decided by ui from the panel height, tightens the header offsets, the
        // footer height and the button height.
        boolean compact = ui.compact(ph);
        int logoW = ui.logo(px + 18, py + (compact ? 10 : 14), compact ? 1.2F : 1.5F);
        ui.subtitle("SETTINGS", px + 18 + logoW + 10, py + (compact ? 12 : 19));
        ui.closeButton(px, py, pw);

        // Narrow panels under 400 pixels get a 96-pixel sidebar instead of 124.
        int sideW = pw < 400 ? 96 : 124;
        int top = py + (compact ? 34 : 44);
        int footerH = compact ? 38 : 52;
        int bottom = py + ph - footerH;
        // Sidebar item height is the usable height split over the pages, minus the 3-pixel gap,
        // clamped to 12..28. For example, with a 392-pixel panel that is not compact, the usable
        // height is 296: (296 - 4) / 9 = 32, minus 3 is 29, clamped to 28.
        int itemH = LegacyUi.clampInt((bottom - top - 4) / PAGES.length - 3, 12, 28);
        // pos moves toward the page index over time, so the highlight slides between items instead
        // of jumping. It uses the same y formula as the items, so the two line up once the
        // animation settles.
        float pos = ui.anim("side", this.page, 14f);
        int hy = top + 2 + Math.round(pos * (itemH + 3));
        ui.rrect(px + 12, hy, sideW - 4, itemH, 5, 0xFF1F1F29);
        ui.rect(px + 12, hy + 5, 3, Math.max(4, itemH - 10), 0xFFF97316);
        for (int i = 0; i < PAGES.length; i++) {
            int y = top + 2 + i * (itemH + 3);
            float hv = ui.anim("sidehover:" + i, ui.isHover(px + 12, y, sideW - 4, itemH));
            ui.text(PAGES[i], px + 22, y + (itemH - 7) / 2,
                i == this.page ? 0xFFF4F4F5 : LegacyUi.mix(0xFFA1A1AA, 0xFFF4F4F5, hv));
            // Copied to a final local so the anonymous Runnable captures this item's index, not
            // the loop variable.
            final int idx = i;
            ui.region(px + 12, y, sideW - 4, itemH, new Runnable() { public void run() { LegacySettingsScreen.this.page = idx; } }, null);
        }

        ui.rect(px + sideW + 12, top, 1, bottom - top, 0x22FFFFFF);
        int cx1 = px + sideW + 22;
        int cx2 = px + pw - 14;
        ui.text(PAGES[this.page].toUpperCase(Locale.ROOT), cx1, top + 2, 0xFFF97316);
        int listTop = top + 16;
        // Scroll state is keyed by page. rowY starts at listTop minus the returned offset, so the
        // rows shift up as the user scrolls.
        int scroll = ui.beginScroll("page:" + this.page, cx1 - 4, listTop, cx2 + 4, bottom);
        this.rowY = listTop - scroll;
        int w = cx2 - cx1 - 6;
        // The config is fetched once per frame. Every callback captures this instance and mutates
        // it when clicked.
        LegacyConfig cfg = LegacyConfig.get();
        switch (this.page) {
            case 0: this.general(ui, cfg, cx1, w); break;
            case 1: this.tablist(ui, cfg, cx1, w); break;
            case 2: this.nametag(ui, cfg, cx1, w); break;
            case 3: this.autoKit(ui, cfg, cx1, w); break;
            case 4: this.discord(ui, cfg, cx1, w); break;
            case 5: this.social(ui, cfg, cx1, w); break;
            case 6: this.alerts(ui, cfg, cx1, w); break;
            case 7: this.menus(ui, cfg, cx1, w); break;
            case 8: this.effects(ui, cfg, cx1, w); break;
            default: break;
        }
        // Content height is how far the cursor moved, plus 4 pixels of padding. For example, three
        // rows move rowY by 3 * 39 = 117, giving 121.
        ui.endScroll("page:" + this.page, this.rowY + scroll - listTop + 4);

        ui.rect(px + 14, bottom + 6, pw - 28, 1, 0x22FFFFFF);
        int btnH = compact ? 22 : 26;
        // Centres the buttons vertically inside the footer, nudged down by one pixel.
        int fy = py + ph - footerH + (footerH - btnH) / 2 + 1;
        int doneW = Math.min(180, pw / 3);
        int resetW = Math.min(115, pw / 4);
        // Reset sits 8 pixels to the left of Done, whose right edge stays 18 pixels inside the
        // panel. Both widths shrink with the panel through the pw / 3 and pw / 4 caps.
        ui.button("reset", px + pw - 18 - doneW - 8 - resetW, fy, resetW, btnH, "RESET", LegacyUi.Style.SECONDARY, true,
            new Runnable() { public void run() { LegacyConfig.reset(); } });
        ui.button("done", px + pw - 18 - doneW, fy, doneW, btnH, "DONE", LegacyUi.Style.PRIMARY, true,
            new Runnable() { public void run() { LegacySettingsScreen.this.close(); } });
        ui.button("lookup", px + 18, fy, Math.min(110, pw / 4), btnH, "LOOKUP", LegacyUi.Style.GHOST, true,
            new Runnable() { public void run() { LegacySettingsScreen.this.open(new LookupScreen(LegacySettingsScreen.this, "")); } });
    }

    private void general(LegacyUi ui, final LegacyConfig cfg, int x, int w) {
        // The category shown is effectiveCategory(), not a stored field. Clicking advances the
        // mode through cfg.nextMode() and notifies SocialManager.
        this.choiceRow(ui, x, w, "Display Category", "Mode badge shown in nametag and tablist",
            cfg.effectiveCategory().toUpperCase(Locale.ROOT), null,
            new Runnable() { public void run() { cfg.nextMode(); SocialManager.socialSettingsChanged(); } });
        this.toggleRow(ui, x, w, "Nametags", "Show player tier badges above heads", cfg.nametag, new BoolSetter() {
            public void set(boolean v) { cfg.nametag = v; }
        });
        this.toggleRow(ui, x, w, "Tablist", "Show tier badges in player tab list", cfg.tablist, new BoolSetter() {
            public void set(boolean v) { cfg.tablist = v; }
        });
    }

    private void tablist(LegacyUi ui, final LegacyConfig cfg, int x, int w) {
        // This toggle writes the same cfg.tablist field as the Tablist row on the General page, so
        // both rows always show the same state.
        this.toggleRow(ui, x, w, "Show Tablist Badges", "Include tier tags beside player names in Tab", cfg.tablist, new BoolSetter() {
            public void set(boolean v) { cfg.tablist = v; }
        });
        this.toggleRow(ui, x, w, "Tablist Kit Icons", "Show kit icon before tablist badge", cfg.tablistKitIcon, new BoolSetter() {
            public void set(boolean v) { cfg.tablistKitIcon = v; }
        });
        this.sourcesRows(ui, cfg, cfg.tablistSources, x, w);
    }

    private void nametag(LegacyUi ui, final LegacyConfig cfg, int x, int w) {
        this.toggleRow(ui, x, w, "Show Nametags", "Render tier badge above players in world", cfg.nametag, new BoolSetter() {
            public void set(boolean v) { cfg.nametag = v; }
        });
        this.toggleRow(ui, x, w, "Nametag Kit Icons", "Show kit symbol on nametag badge", cfg.nametagKitIcon, new BoolSetter() {
            public void set(boolean v) { cfg.nametagKitIcon = v; }
        });
        this.toggleRow(ui, x, w, "Fast Names", "Cache nametag text width for better FPS", cfg.fastNames, new BoolSetter() {
            public void set(boolean v) { cfg.fastNames = v; }
        });
        this.toggleRow(ui, x, w, "Name Background", "Dark translucent plate behind nametag badge", cfg.nametagBackground, new BoolSetter() {
            public void set(boolean v) { cfg.nametagBackground = v; }
        });
        // Offset ranges from -0.5 to 5.0 and is rounded to one decimal before saving. For example,
        // 1.27 becomes 12.7, rounds to 13, and is stored as 1.3.
        this.sliderRow(ui, x, w, "Vertical Offset", "Height offset above player head", cfg.nametagDistance, -0.5, 5.0,
            new LegacyUi.DoubleConsumer() { public void accept(double v) { cfg.nametagDistance = Math.round(v * 10) / 10.0; cfg.save(); } });
        this.sourcesRows(ui, cfg, cfg.nametagSources, x, w);
    }

    /**
     * Adds one toggle per rating source to whichever Sources object is passed in, so the Tablist
     * and Nametag pages keep separate source selections. The keys and names arrays are matched by
     * position, so both must stay the same length and order.
     */
    private void sourcesRows(LegacyUi ui, final LegacyConfig cfg, final LegacyConfig.Sources s, int x, int w) {
        String[] keys = {"welmebex", "mctiers", "pvptiers", "subtiers", "mcpvp", "pvphq"};
        String[] names = {"WelmeBex", "MCTiers", "PvPTiers", "SubTiers", "MCPVP", "PvPHQ"};
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            // key is a final copy so each callback sets its own source.
            this.toggleRow(ui, x, w, "Source: " + names[i], "Include " + names[i] + " ratings", s.enabled(key),
                new BoolSetter() { public void set(boolean v) { s.set(key, v); } });
        }
    }

    private void autoKit(LegacyUi ui, final LegacyConfig cfg, int x, int w) {
        this.toggleRow(ui, x, w, "Auto-Kit Detection", "Automatically switch tier category on servers", cfg.autoKit, new BoolSetter() {
            public void set(boolean v) { cfg.autoKit = v; }
        });
        this.choiceRow(ui, x, w, "Fallback Category", "Category used when no server kit is detected",
            (cfg.autoKitFallback == null ? "uhc" : cfg.autoKitFallback).toUpperCase(Locale.ROOT), null, new Runnable() {
                public void run() {
                    String cur = cfg.autoKitFallback == null ? "uhc" : cfg.autoKitFallback;
                    int idx = 0;
                    // Finds the current category's position and moves to the next one, wrapping
                    // around. For example, "pot" (index 4) becomes "nethpot", and "smp" wraps back
                    // to "uhc".
                    for (int i = 0; i < CATEGORIES.length; i++) if (CATEGORIES[i].equals(cur)) { idx = i; break; }
                    cfg.setAutoKitFallback(CATEGORIES[(idx + 1) % CATEGORIES.length]);
                    cfg.save();
                }
            });
    }

    private void discord(LegacyUi ui, final LegacyConfig cfg, int x, int w) {
        this.toggleRow(ui, x, w, "Discord Rich Presence", "Show WelmeBex status in your Discord profile", cfg.discord, new BoolSetter() {
            public void set(boolean v) { cfg.discord = v; }
        });
    }

    private void social(LegacyUi ui, final LegacyConfig cfg, int x, int w) {
        this.toggleRow(ui, x, w, "Friends System", "Track online friends and show friend star markers", cfg.friends, new BoolSetter() {
            // Besides the field, this tells SocialManager the new presence value. toggleRow's flip
            // then still saves and calls socialSettingsChanged after this runs.
            public void set(boolean v) { cfg.friends = v; SocialManager.friendPresenceSettingChanged(v); }
        });
        this.toggleRow(ui, x, w, "Clan Tags", "Show player clan tags above heads", cfg.clanTags, new BoolSetter() {
            public void set(boolean v) { cfg.clanTags = v; }
        });
        this.toggleRow(ui, x, w, "Clan Glow", "Highlight allies, clan members and enemies", cfg.glow, new BoolSetter() {
            public void set(boolean v) { cfg.glow = v; }
        });
        this.toggleRow(ui, x, w, "Same-Clan Glow", "Glow players in your own clan", cfg.glowSelf, new BoolSetter() {
            public void set(boolean v) { cfg.glowSelf = v; }
        });
        this.choiceRow(ui, x, w, "Self Glow Mode", "Custom color or clan color",
            "clan".equalsIgnoreCase(cfg.glowSelfMode) ? "Clan color" : "Custom", null, new Runnable() {
                public void run() {
                    cfg.glowSelfMode = "clan".equalsIgnoreCase(cfg.glowSelfMode) ? "custom" : "clan";
                    cfg.save(); SocialManager.socialSettingsChanged();
                }
            });
        // The colour string is passed twice: once as the pill text and once as the swatch, so the
        // pill draws a colour dot beside the hex text.
        this.choiceRow(ui, x, w, "Self Glow Color", "Color when self glow is custom", cfg.glowSelfColor, cfg.glowSelfColor,
            new Runnable() { public void run() { cfg.glowSelfColor = nextColor(cfg.glowSelfColor); cfg.save(); SocialManager.socialSettingsChanged(); } });
        this.toggleRow(ui, x, w, "Ally Glow", "Highlight allied clans", cfg.glowAlly, new BoolSetter() {
            public void set(boolean v) { cfg.glowAlly = v; }
        });
        this.choiceRow(ui, x, w, "Ally Glow Color", "Outline color for allied players", cfg.glowAllyColor, cfg.glowAllyColor,
            new Runnable() { public void run() { cfg.glowAllyColor = nextColor(cfg.glowAllyColor); cfg.save(); SocialManager.socialSettingsChanged(); } });
        this.toggleRow(ui, x, w, "Enemy Glow", "Highlight rival / enemy clans", cfg.glowEnemy, new BoolSetter() {
            public void set(boolean v) { cfg.glowEnemy = v; }
        });
        this.choiceRow(ui, x, w, "Enemy Glow Color", "Outline color for enemy players", cfg.glowEnemyColor, cfg.glowEnemyColor,
            new Runnable() { public void run() { cfg.glowEnemyColor = nextColor(cfg.glowEnemyColor); cfg.save(); SocialManager.socialSettingsChanged(); } });
    }

    private void alerts(LegacyUi ui, final LegacyConfig cfg, int x, int w) {
        this.toggleRow(ui, x, w, "Toast Alerts", "Show pop-up cards in top-right corner", cfg.notificationToasts, new BoolSetter() {
            // Turning toasts off also clears notifications already on screen.
            public void set(boolean v) { cfg.notificationToasts = v; if (!v) LegacyNotifications.clear(); }
        });
        this.toggleRow(ui, x, w, "Alert Sounds", "Play chime on incoming invites or events", cfg.notificationSounds, new BoolSetter() {
            public void set(boolean v) { cfg.notificationSounds = v; }
        });
        // Both style rows cycle toast, chat, both through nextCycle. Comparison is case-sensitive,
        // so an unlisted value restarts at "toast".
        this.choiceRow(ui, x, w, "Presence Style", "How online/offline alerts appear", cfg.notificationPresenceStyle, null,
            new Runnable() { public void run() { cfg.notificationPresenceStyle = nextCycle(STYLES, cfg.notificationPresenceStyle); cfg.save(); } });
        this.choiceRow(ui, x, w, "Invite Style", "How friend/clan/duel invites appear", cfg.notificationInviteStyle, null,
            new Runnable() { public void run() { cfg.notificationInviteStyle = nextCycle(STYLES, cfg.notificationInviteStyle); cfg.save(); } });
        // The pill shows the stored seconds with an "s" suffix, even when the value is not one of
        // TOAST_SECONDS.
        this.choiceRow(ui, x, w, "Toast Duration", "How long alerts stay visible", cfg.notificationToastSeconds + "s", null,
            new Runnable() { public void run() {
                int idx = 0;
                for (int i = 0; i < TOAST_SECONDS.length; i++) if (TOAST_SECONDS[i] == cfg.notificationToastSeconds) { idx = i; break; }
                cfg.notificationToastSeconds = TOAST_SECONDS[(idx + 1) % TOAST_SECONDS.length];
                cfg.save();
            } });
        this.toggleRow(ui, x, w, "Friend Online", "Notify when friends connect", cfg.notifyFriendOnline, new BoolSetter() {
            public void set(boolean v) { cfg.notifyFriendOnline = v; }
        });
        this.toggleRow(ui, x, w, "Friend Offline", "Notify when friends disconnect", cfg.notifyFriendOffline, new BoolSetter() {
            public void set(boolean v) { cfg.notifyFriendOffline = v; }
        });
        this.toggleRow(ui, x, w, "Clan Online", "Notify when clan members connect", cfg.notifyClanOnline, new BoolSetter() {
            public void set(boolean v) { cfg.notifyClanOnline = v; }
        });
        this.toggleRow(ui, x, w, "Clan Offline", "Notify when clan members disconnect", cfg.notifyClanOffline, new BoolSetter() {
            public void set(boolean v) { cfg.notifyClanOffline = v; }
        });
        this.toggleRow(ui, x, w, "Friend Requests", "Notify on incoming friend requests", cfg.notifyFriendRequests, new BoolSetter() {
            public void set(boolean v) { cfg.notifyFriendRequests = v; }
        });
        this.toggleRow(ui, x, w, "Clan Invites", "Notify on incoming clan invites", cfg.notifyClanInvites, new BoolSetter() {
            public void set(boolean v) { cfg.notifyClanInvites = v; }
        });
        this.toggleRow(ui, x, w, "Duel Invites", "Notify on incoming duel invites", cfg.notifyDuelInvites, new BoolSetter() {
            public void set(boolean v) { cfg.notifyDuelInvites = v; }
        });
        this.toggleRow(ui, x, w, "Match Found", "Alert when matchmaking finds a server", cfg.notifyMatchFound, new BoolSetter() {
            public void set(boolean v) { cfg.notifyMatchFound = v; }
        });
        // The choice row acts as a plain button here: the value text is fixed, and clicking only
        // triggers a preview without changing config.
        this.choiceRow(ui, x, w, "Preview Alert", "Test current toast styling", "Preview", null,
            new Runnable() { public void run() { LegacyNotifications.preview(); } });
    }

    private void menus(LegacyUi ui, final LegacyConfig cfg, int x, int w) {
        // The nested menu settings are captured once so every setter writes the same object.
        final LegacyConfig.Menus m = cfg.menus;
        this.toggleRow(ui, x, w, "Queue Button", "Show Queue button on Multiplayer/Pause", m.queue, new BoolSetter() { public void set(boolean v) { m.queue = v; } });
        this.toggleRow(ui, x, w, "Friends Button", "Show Friends button on Multiplayer/Pause", m.friends, new BoolSetter() { public void set(boolean v) { m.friends = v; } });
        this.toggleRow(ui, x, w, "Clan Button", "Show Clan button on Multiplayer/Pause", m.clan, new BoolSetter() { public void set(boolean v) { m.clan = v; } });
        this.toggleRow(ui, x, w, "Lookup Button", "Show Lookup button on Multiplayer/Pause", m.lookup, new BoolSetter() { public void set(boolean v) { m.lookup = v; } });
        this.toggleRow(ui, x, w, "Settings Button", "Show Settings button on Multiplayer/Pause", m.settings, new BoolSetter() { public void set(boolean v) { m.settings = v; } });
        this.toggleRow(ui, x, w, "Invite Badges", "Show pending count badges on menu buttons", m.badges, new BoolSetter() { public void set(boolean v) { m.badges = v; } });
        this.toggleRow(ui, x, w, "Compact Menus", "Tighter layout on smaller screens", m.compact, new BoolSetter() { public void set(boolean v) { m.compact = v; } });
    }

    private void effects(LegacyUi ui, final LegacyConfig cfg, int x, int w) {
        this.toggleRow(ui, x, w, "Hit Effects", "Sparks, shockwaves and combo feedback on hits", cfg.hitEffectsEnabled, new BoolSetter() {
            public void set(boolean v) { cfg.hitEffectsEnabled = v; }
        });
        // The hint, the label and the next value all come from FxStyle, keyed by the stored style
        // string.
        this.choiceRow(ui, x, w, "Hit Style", FxStyle.hint(cfg.hitEffectsStyle), FxStyle.label(cfg.hitEffectsStyle), null,
            new Runnable() { public void run() { cfg.hitEffectsStyle = FxStyle.next(cfg.hitEffectsStyle); cfg.save(); } });
        this.toggleRow(ui, x, w, "World Bursts", "Draw additive sparks and impact rings in 3D world", cfg.hitEffectsWorld, new BoolSetter() {
            public void set(boolean v) { cfg.hitEffectsWorld = v; }
        });
        this.toggleRow(ui, x, w, "Screen Pulses", "Subtle edge flash on hits, kills and damage", cfg.hitEffectsScreen, new BoolSetter() {
            public void set(boolean v) { cfg.hitEffectsScreen = v; }
        });
        this.toggleRow(ui, x, w, "Combo Counter", "Show live COMBO / RAMPAGE HUD badge", cfg.hitEffectsComboCounter, new BoolSetter() {
            public void set(boolean v) { cfg.hitEffectsComboCounter = v; }
        });
        this.toggleRow(ui, x, w, "Hit Sounds", "Play pitched hit and crit sound cues", cfg.hitEffectsSounds, new BoolSetter() {
            public void set(boolean v) { cfg.hitEffectsSounds = v; }
        });
        // The effect sliders round to steps of 0.05. For example, 0.87 becomes 17.4, rounds to 17,
        // and is stored as 0.85.
        this.sliderRow(ui, x, w, "Effect Intensity", "Scale burst count and size", cfg.hitEffectsIntensity, 0.4, 1.5,
            new LegacyUi.DoubleConsumer() { public void accept(double v) { cfg.hitEffectsIntensity = Math.round(v * 20) / 20.0; cfg.save(); } });
        this.sliderRow(ui, x, w, "Effect Opacity", "Brightness of 3D world bursts", cfg.hitEffectsOpacity, 0.15, 1.0,
            new LegacyUi.DoubleConsumer() { public void accept(double v) { cfg.hitEffectsOpacity = Math.round(v * 20) / 20.0; cfg.save(); } });
        this.sliderRow(ui, x, w, "Effect Volume", "Hit and crit cue volume", cfg.hitEffectsVolume, 0.0, 1.0,
            new LegacyUi.DoubleConsumer() { public void accept(double v) { cfg.hitEffectsVolume = Math.round(v * 20) / 20.0; cfg.save(); } });
        this.toggleRow(ui, x, w, "Elo Aura", "Display Elo aura rings, embers and lightning on high-Elo players",
            cfg.auraEnabled, new BoolSetter() {
                public void set(boolean v) { cfg.auraEnabled = v; }
            });
        this.choiceRow(ui, x, w, "Aura Style", FxStyle.hint(cfg.auraStyle), FxStyle.label(cfg.auraStyle), null,
            new Runnable() { public void run() { cfg.auraStyle = FxStyle.next(cfg.auraStyle); cfg.save(); } });
        this.toggleRow(ui, x, w, "Show Self Aura", "Render aura around yourself in third person", cfg.auraSelf, new BoolSetter() {
            public void set(boolean v) { cfg.auraSelf = v; }
        });
        this.toggleRow(ui, x, w, "Aura Lightning", "Forked arcs and ground strikes for top ranks", cfg.auraLightning, new BoolSetter() {
            public void set(boolean v) { cfg.auraLightning = v; }
        });
        this.sliderRow(ui, x, w, "Aura Intensity", "Ember density and arc frequency", cfg.auraIntensity, 0.3, 1.5,
            new LegacyUi.DoubleConsumer() { public void accept(double v) { cfg.auraIntensity = Math.round(v * 20) / 20.0; cfg.save(); } });
        // Fires a sample hit through HitFx without changing config.
        this.choiceRow(ui, x, w, "Preview Effect", "Trigger a sample combo burst", "Test Hit", null,
            new Runnable() { public void run() { HitFx.get().preview("crit", 0.0, 1.0, 0.0); } });
    }

    /**
     * Draws the shared part of every row: a hover-animated card, the label, and an optional
     * description. Text is trimmed to the width left after controlReserve, with a floor of 40
     * pixels. It never advances rowY; the calling row method does that after placing its control.
     */
    private void rowBase(LegacyUi ui, int x, int w, String label, String desc, String id, int controlReserve) {
        float hv = ui.anim("row:" + id, ui.isHover(x, this.rowY, w, ROW_H));
        ui.card(x, this.rowY, w, ROW_H, hv * 0.65f, 0.0f);
        int textMax = Math.max(40, w - controlReserve - 16);
        ui.text(ui.fit(label, textMax), x + 10, this.rowY + 7, 0xFFF4F4F5);
        // A null or empty description leaves the second text line blank.
        if (desc != null && !desc.isEmpty())
            ui.text(ui.fit(desc, textMax), x + 10, this.rowY + 19, 0xFF71717A);
    }

    /**
     * Row ids combine the page and the label. Two rows with the same label on one page would
     * therefore share animation state, while the same label on different pages stays separate.
     */
    private void toggleRow(LegacyUi ui, int x, int w, String label, String desc, final boolean value, final BoolSetter setter) {
        String id = this.page + ":" + label;
        this.rowBase(ui, x, w, label, desc, id, 42);
        // flip inverts the value captured at draw time, then saves and notifies SocialManager, so
        // every toggle persists on each click, even when its setter does not save.
        Runnable flip = new Runnable() {
            public void run() { setter.set(!value); LegacyConfig.get().save(); SocialManager.socialSettingsChanged(); }
        };
        ui.toggle(id, x + w - 40, this.rowY + 10, value, flip);
        // The label area is clickable too. Its width stops 42 pixels short of the right edge, so
        // it does not overlap the switch drawn at x + w - 40.
        ui.region(x, this.rowY, w - 42, ROW_H, flip, null);
        this.rowY += ROW_H + ROW_GAP;
    }

    private void choiceRow(LegacyUi ui, int x, int w, String label, String desc, String value, String swatchHex, final Runnable next) {
        String id = this.page + ":" + label;
        this.rowBase(ui, x, w, label, desc, id, 110);
        // The pill is at least 70 pixels wide. Otherwise it is the text width plus 24, plus 14
        // more with a swatch: text 40 pixels wide with a swatch gives 78.
        int pillW = Math.max(70, ui.textWidth(value) + 24 + (swatchHex != null ? 14 : 0));
        int pillX = x + w - pillW - 10;
        int pillY = this.rowY + 8;
        boolean hovered = ui.isHover(pillX, pillY, pillW, 18);
        float hv = ui.anim("pill:" + id, hovered);
        ui.rrectBordered(pillX, pillY, pillW, 18, 9, LegacyUi.mix(0xFF2B2B35, 0xFFF97316, hv * 0.7f), LegacyUi.mix(0xFF101016, 0xFF2A1A0E, hv));
        int tx = pillX + 10;
        if (swatchHex != null) {
            // When the colour cannot be parsed, parseColor returns 0 and no dot is drawn, but the
            // text still shifts right by 12 pixels.
            int argb = parseColor(swatchHex);
            if (argb != 0) ui.rrect(pillX + 8, pillY + 5, 8, 8, 4, argb);
            tx += 12;
        }
        ui.text(ui.fit(value, pillW - 18), tx, pillY + 5, hovered ? 0xFFF4F4F5 : 0xFFA1A1AA);
        // The click region covers the whole row, pill included, so a click anywhere on it advances
        // the value.
        ui.region(x, this.rowY, w, ROW_H, next, null);
        this.rowY += ROW_H + ROW_GAP;
    }

    /**
     * The raw slider value goes to the setter, and each caller does its own rounding and saving.
     * The current value is printed with two decimals above the 134-pixel track, whose right end
     * stays 12 pixels inside the row.
     */
    private void sliderRow(LegacyUi ui, int x, int w, String label, String desc, double value, double min, double max, LegacyUi.DoubleConsumer setter) {
        String id = this.page + ":" + label;
        this.rowBase(ui, x, w, label, desc, id, 155);
        ui.textRight(String.format(Locale.ROOT, "%.2f", value), x + w - 12, this.rowY + 6, 0xFFF97316);
        ui.slider(id, x + w - 146, this.rowY + 18, 134, min, max, value, setter);
        this.rowY += ROW_H + ROW_GAP;
    }

    /**
     * Comparison ignores case. A null or unknown colour yields the first entry, so a value set
     * elsewhere re-enters the cycle at its start.
     */
    private static String nextColor(String cur) {
        for (int i = 0; i < GLOW_COLORS.length; i++)
            if (GLOW_COLORS[i].equalsIgnoreCase(cur)) return GLOW_COLORS[(i + 1) % GLOW_COLORS.length];
        return GLOW_COLORS[0];
    }

    /**
     * Objects.equals lets a null current value through without throwing. Null or any unlisted
     * value returns the first element, and the last element wraps to the first.
     */
    private static String nextCycle(String[] arr, String cur) {
        for (int i = 0; i < arr.length; i++) if (Objects.equals(arr[i], cur)) return arr[(i + 1) % arr.length];
        return arr[0];
    }

    /**
     * Removes every '#', requires exactly six characters, parses them as hex and ORs in full
     * alpha, so "#a1b2c3" gives 0xFFA1B2C3. Null, a wrong length or non-hex text gives 0, which
     * callers treat as no colour.
     */
    private static int parseColor(String hex) {
        if (hex == null) return 0;
        String h = hex.trim().replace("#", "");
        if (h.length() != 6) return 0;
        try { return 0xFF000000 | Integer.parseInt(h, 16); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Receives the new boolean from toggleRow's flip. Implementations only store the value; saving
     * happens in flip.
     */
    private interface BoolSetter { void set(boolean value); }
}
