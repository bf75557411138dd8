/*
 * The constructor wires the text input's submit to search. search clears the shown profile and
 * asks the Elo cache by name, and the callback, run through runOnMain, stores the stats and calls
 * rebuildRows. rebuildRows flattens the profile into one text line per gamemode, filtered by the
 * current tab. drawContent repaints from profile, rows, status and busy on each call. A tab click
 * only changes tab and rebuilds rows from the stored profile, and generation makes sure only the
 * newest search's answer is applied.
 */
package net.landavan.welmebex.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.landavan.welmebex.client.EloCacheManager;
import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.gui.ui.FancyScreen;
import net.landavan.welmebex.client.gui.ui.TextInput;
import net.landavan.welmebex.client.model.PlayerStats;
import net.landavan.welmebex.client.util.TierColors;

/** Player lookup: a name search and the player's tiers per source, one row per gamemode. */
public final class LookupScreen extends FancyScreen {

    /** Tab i shows only source i, the number rebuildRows gives each source; tab 0 shows every source. */
    private static final String[] TABS = {"ALL", "WELMEBEX", "MCTIERS", "PVPTIERS", "SUBTIERS", "MCPVP", "PVPHQ"};

    private final TextInput query = new TextInput(TextInput.Mode.NAME, 16);
    private PlayerStats profile;
    private List<String> rows = List.of();
    /**
     * status doubles as the message shown in the empty states of both the search area and the tier
     * list.
     */
    private String status = "";
    private int tab;
    private boolean busy;
    /**
     * Each search increments this; a callback whose value is older than the latest search is
     * dropped.
     */
    private long generation;

    /** A null or blank player opens an empty search; otherwise the name is searched at once. */
    public LookupScreen(Object parent, String player) {
        super("WelmeBex Lookup", parent);
        query.onSubmit(this::search);
        if (player != null && !player.isBlank()) {
            query.set(player.trim());
            // The search starts while the screen is still being built, so its answer always
            // arrives after construction.
            search();
        }
    }

    public static void open(String player) {
        showWithCurrentParent(parent -> new LookupScreen(parent, player));
    }

    @Override
    protected boolean wantsTextInput() {
        return true;
    }

    private void search() {
        String name = query.value().trim();
        // An invalid name only sets the status and leaves the current profile on screen.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            status = "Enter a valid player name.";
            return;
        }
        EloCacheManager cache = WelmebexClientMod.getCacheManager();
        if (cache == null) {
            status = "Lookup is not available.";
            return;
        }
        busy = true;
        status = "Loading " + name + "...";
        // The old profile goes first, so the previous player's tiers never show under the new name.
        profile = null;
        rows = List.of();
        // Pre-incrementing makes attempt equal the new generation. If search A gets 1 and search B
        // then gets 2, A's late answer sees generation 2 and is dropped.
        long attempt = ++generation;
        cache.requestStatsByName(name, stats -> runOnMain(() -> {
            if (attempt != generation) return;
            busy = false;
            // With no stats, profile stays null, so drawContent shows this status in the centre
            // with no spinner.
            if (stats == null) {
                status = "No WelmeBex profile for " + name + ".";
                return;
            }
            profile = stats;
            rebuildRows();
        }));
    }

    private void rebuildRows() {
        if (profile == null) return;
        // The TreeSet merges a gamemode listed by several sources and sorts modes alphabetically,
        // giving one row per mode in a stable order.
        TreeSet<String> modes = new TreeSet<>();
        for (List<PlayerStats.GamemodeStats> source : List.of(profile.getVisibleWelmebexGamemodes(),
                profile.getMctiersGamemodes(), profile.getPvptiersGamemodes(), profile.getSubtiersGamemodes(),
                profile.getMcpvpGamemodes(), profile.getFlowpvpGamemodes())) {
            for (PlayerStats.GamemodeStats stats : source) modes.add(stats.getGamemode());
        }
        List<String> built = new ArrayList<>();
        for (String mode : modes) {
            StringBuilder row = new StringBuilder();
            add(row, 1, "WelmeBex", profile.getVisibleWelmebexEloStats(mode));
            add(row, 2, "MCTiers", profile.getMctiersGamemode(mode));
            add(row, 3, "PvPTiers", profile.getPvptiersGamemode(mode));
            add(row, 4, "SubTiers", profile.getSubtiersGamemode(mode));
            add(row, 5, "MCPVP", profile.getMcpvpGamemode(mode));
            add(row, 6, "PvPHQ", profile.getPvphqGamemode(mode));
            // A mode with nothing to show under the current tab gets no row at all.
            if (!row.isEmpty()) built.add(capitalize(mode) + ":  " + row);
        }
        rows = built;
        // The empty-tab message uses the tab's label, for example "No tiers in MCTIERS".
        status = rows.isEmpty() ? "No tiers in " + TABS[tab] : "";
    }

    /** Adds one source's tier and Elo to the row when the tab shows that source. */
    private void add(StringBuilder row, int source, String label, PlayerStats.GamemodeStats stats) {
        // Tab 0 lets every source through; any other tab keeps only the source with its number, so
        // tab 3 keeps only PvPTiers.
        if (stats == null || (tab != 0 && tab != source)) return;
        String tier = stats.getTier() == null || stats.getTier().isBlank() ? "" : " " + TierColors.formatTier(stats.getTier());
        // An Elo of zero or less is hidden, and a source with neither a tier nor an Elo adds
        // nothing, not even a separator.
        String elo = stats.getElo() > 0 ? " " + stats.getElo() : "";
        if (tier.isEmpty() && elo.isEmpty()) return;
        if (!row.isEmpty()) row.append("  \u00b7  ");
        row.append(label).append(tier).append(elo);
    }

    @Override
    protected void drawContent() {
        int[] p = panel(580, 392);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        // In compact mode the logo is smaller and the header rows sit higher.
        boolean compact = compact(ph);

        int logoW = logo(px + 18, py + (compact ? 10 : 14), compact ? 1.2f : 1.5f);
        subtitle("LOOKUP", px + 18 + logoW + 10, py + (compact ? 12 : 19));
        closeButton(px, py, pw);

        int sy = py + (compact ? 32 : 42);
        // The input is at least 120 wide and leaves 110 for the SEARCH button placed just after
        // it.
        int iw = Math.max(120, pw - 110);
        textInput("lookup_q", query, px + 18, sy, iw, 22, "Search player name...");
        // Disabled while a lookup is running.
        button("search", px + 24 + iw, sy, 64, 22, "SEARCH", Style.PRIMARY, !busy, this::search);

        int top = sy + 28;
        int bottom = py + ph - 16;
        // Until a profile arrives, the spinner shows only while busy, and a blank status falls
        // back to the search hint.
        if (profile == null) {
            int cy = (top + bottom) / 2;
            if (busy) spinner(px + pw / 2, cy - 18, 9, ORANGE);
            textCentered(status.isEmpty() ? "Enter a player name to see their tiers." : status, px + pw / 2, cy + 4, MUTED);
            return;
        }

        card(px + 18, top, pw - 36, 46, 0.25f, 0.20f);
        // When head returns false, a rounded square with the name's first letter, upper-cased,
        // stands in for the skin.
        if (!head(profile.getName(), px + 26, top + 7, 32)) {
            rrect(px + 26, top + 7, 32, 32, 4, PANEL_LIFT);
            textCentered(profile.getName().substring(0, 1).toUpperCase(), px + 42, top + 19, TEXT);
        }
        text(profile.getName(), px + 66, top + 9, TEXT);
        PlayerStats.GamemodeStats best = profile.getHighestElo();
        String summary = best == null ? "No rating yet" : "Best: " + best.getElo() + " in " + capitalize(best.getGamemode());
        if (profile.getClan() != null && profile.getClan().getTag() != null) summary = "[" + profile.getClan().getTag() + "]  " + summary;
        text(fit(summary, pw - 110), px + 66, top + 24, ORANGE);

        int tabY = top + 52;
        // Switching tabs rebuilds rows from the stored profile and sends no new request.
        segmented("ltabs", px + 18, tabY, pw - 36, 20, TABS, tab, null, index -> {
            tab = index;
            rebuildRows();
        });
        drawRows(px + 18, tabY + 26, px + pw - 18, bottom);
    }

    private void drawRows(int x1, int y1, int x2, int y2) {
        if (rows.isEmpty()) {
            textCentered(status.isEmpty() ? "No tiers found." : status, (x1 + x2) / 2, y1 + 40, MUTED);
            return;
        }
        int w = x2 - x1 - 6;
        int rowH = 26;
        int gap = 6;
        int scroll = beginScroll("tiers", x1, y1, x2, y2);
        for (int i = 0; i < rows.size(); i++) {
            // Each row takes 26 plus a 6 gap, shifted up by the scroll offset, so row 2 starts 64
            // below y1 when unscrolled.
            int ry = y1 + i * (rowH + gap) - scroll;
            card(x1, ry, w, rowH, anim("tr:" + i, isHover(x1, ry, w, rowH)), 0);
            text(fit(rows.get(i), w - 16), x1 + 10, ry + 9, TEXT);
        }
        // The content height is rows times 32 plus 4, so five rows scroll over 164 pixels.
        endScroll("tiers", rows.size() * (rowH + gap) + 4);
    }
}
