/*
 * Draws the sidebar scoreboard objective as a movable HUD element, with sample rows in preview
 * when no objective is shown. Each frame, width() calls collect, which rebuilds the rows and
 * caches the box size and visibility; height() and draw() only read that cache, so width() must
 * run first. The static instance lets hidesVanilla() report from anywhere whether this module is
 * on.
 */
package net.landavan.welmebex.qol.modules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.TeamColor;

/**
 * The server scoreboard (the sidebar objective) as a movable HUD element. Takes over the vanilla
 * overlay: while on, <b>only</b> this scoreboard draws on screen (see {@link #hidesVanilla()}).
 */
public final class ScoreboardHud extends HudModule {

    /**
     * Vertical step per text row; the title row takes one extra unit.
     */
    private static final int LINE = 9;
    private static final int PAD = 3;
    /**
     * Applied after sorting, so only the 15 highest-ranked entries survive.
     */
    private static final int MAX_LINES = 15;

    /** Vanilla's order: highest score first, ties alphabetical. */
    private static final Comparator<PlayerScoreEntry> ORDER =
            Comparator.comparingInt(PlayerScoreEntry::value).reversed()
                    .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);

    private final Setting.Slider opacity =
            add(new Setting.Slider("opacity", "Background darkness", 0, 100, 5, 40, " %"));
    private final Setting.Bool titleBar =
            add(new Setting.Bool("title_bar", "Darker title bar", true));
    private final Setting.Bool rounded =
            add(new Setting.Bool("rounded", "Rounded corners", false));
    private final Setting.Bool title =
            add(new Setting.Bool("title", "Show title", true));
    private final Setting.Bool numbers =
            add(new Setting.Bool("numbers", "Show numbers", true));
    private final Setting.Bool shadow =
            add(new Setting.Bool("shadow", "Text shadow", false));

    /**
     * Set by the constructor; stays null until one is built, so hidesVanilla() returns false until
     * then.
     */
    private static ScoreboardHud instance;

    public static boolean hidesVanilla() {
        return instance != null && instance.isEnabled();
    }

    // One prepared line of the sidebar, with its measured widths.
    private static final class Row {
        final Component name;
        final Component value;
        final int nameW;
        final int valueW;

        Row(Component name, Component value, int nameW, int valueW) {
            this.name = name;
            this.value = value;
            this.nameW = nameW;
            this.valueW = valueW;
        }
    }

    private Component heading = Component.empty();
    private int headingW;
    private final List<Row> rows = new ArrayList<>();
    private int totalW;
    private int totalH;
    private boolean visible;

    public ScoreboardHud() {
        super("scoreboard", "Scoreboard",
                "The server scoreboard as a HUD element: move it, scale it, switch the dark "
                        + "background, title bar and red numbers.",
                Category.HUD, "SB", false, 0.996F, 0.5f);
        instance = this;
    }

    {
        // Dark background on by default.
        background.value = true;
    }

    /**
     * Returns null without a level or player; tries the objective shown in the slot for the
     * player's team color, then falls back to the plain sidebar slot.
     */
    private static Objective sidebar(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            return null;
        }
        Scoreboard scoreboard = mc.level.getScoreboard();
        PlayerTeam team = scoreboard.getPlayersTeam(mc.player.getScoreboardName());
        Objective objective = null;
        if (team != null) {
            Optional<TeamColor> color = team.getColor();
            if (color.isPresent()) {
                objective = scoreboard.getDisplayObjective(color.get().displaySlot());
            }
        }
        if (objective == null) {
            objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        }
        return objective;
    }

    /**
     * Clears the previous frame's rows and visibility first, so a vanished objective never leaves
     * stale rows behind.
     */
    private void collect(Draw draw, boolean preview) {
        Minecraft mc = Minecraft.getInstance();
        rows.clear();
        visible = false;
        Objective objective = sidebar(mc);
        if (objective != null) {
            heading = objective.getDisplayName();
            Scoreboard scoreboard = objective.getScoreboard();
            NumberFormat format = objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
            // Hidden entries are removed before the limit, so they never take one of the 15 slots.
            scoreboard.listPlayerScores(objective).stream()
                    .filter(entry -> !entry.isHidden())
                    .sorted(ORDER)
                    .limit(MAX_LINES)
                    .forEach(entry -> {
                        PlayerTeam team = scoreboard.getPlayersTeam(entry.owner());
                        Component name = PlayerTeam.formatNameForTeam(team, entry.ownerName());
                        // Formatted with the objective's number format, red by default like the
                        // stock sidebar.
                        Component value = entry.formatValue(format);
                        rows.add(new Row(name, value, mc.font.width(name), mc.font.width(value)));
                    });
            // Set even when no entry remains; the size check at the end decides whether an empty
            // box still shows.
            visible = true;
        } else if (preview) {
            // Sample scoreboard so the element always has size and something to drag around.
            heading = Component.literal("WelmeBex").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
            sample("Elo", 1842);
            sample("Rank", 7);
            sample("Streak", 3);
            sample("Kills", 128);
            visible = true;
        }
        // A hidden title contributes zero width, so it never widens the box.
        headingW = title.value ? mc.font.width(heading) : 0;
        int widest = headingW;
        // The gap and value widths count only while numbers show, so turning numbers off narrows
        // the box.
        int gap = numbers.value ? mc.font.width(": ") : 0;
        for (Row row : rows) {
            // With a name of 40, a gap of 6 and a value of 12, this row needs 58; with PAD 3 the
            // box is 64 wide.
            widest = Math.max(widest, row.nameW + (numbers.value ? gap + row.valueW : 0));
        }
        totalW = widest + PAD * 2;
        // Four rows plus the title give 5 × 9 + 6 − 2 = 49.
        totalH = (rows.size() + (title.value ? 1 : 0)) * LINE + PAD * 2 - 2;
        // With no objective outside preview, or with no rows and no title, the size collapses to
        // zero, so the element takes no space.
        if (!visible || (rows.isEmpty() && !title.value)) {
            totalW = 0;
            totalH = 0;
            visible = false;
        }
    }

    private void sample(String label, int value) {
        Minecraft mc = Minecraft.getInstance();
        Component name = Component.literal(label);
        Component number = Component.literal(String.valueOf(value)).withStyle(ChatFormatting.RED);
        rows.add(new Row(name, number, mc.font.width(name), mc.font.width(number)));
    }

    @Override
    public int width(Draw draw, boolean preview) {
        // Refreshes the cache that height() and draw() read.
        collect(draw, preview);
        return totalW;
    }

    @Override
    public int height(Draw draw, boolean preview) {
        return totalH;
    }

    @Override
    public void draw(Draw draw, boolean preview) { // width() filled this
        // Also stops drawing when collect found nothing to show.
        if (!visible || totalW == 0) {
            return;
        }
        // Opacity 40 gives round(0.4 × 255) = 102 as the plate's alpha.
        int alpha = Math.round((float) opacity.value / 100f * 255f);
        int plate = alpha << 24;
        // The title bar is a third darker: 102 + 34 = 136, capped at 255.
        int head = Math.min(255, alpha + alpha / 3) << 24;
        // Heading row height, one more than a normal row.
        int titleH = title.value ? LINE + 1 : 0;
        if (background.value && alpha > 0) {
            // Style index 1 delegates to the shared plate helper with only a corner radius, so the
            // title-bar setting has no effect here.
            if (plateStyle.index == 1) {
                plate(draw, 0, 0, totalW, totalH, rounded.value ? 6 : 2);
            } else {
                if (rounded.value) {
                    draw.rrect(0, 0, totalW, totalH, 6, plate);
                    if (title.value && titleBar.value) {
                        // Height titleH + PAD − 1 = 12 covers the heading, which starts at y = 2
                        // and is 10 tall.
                        draw.rrect(0,0, totalW, titleH + PAD - 1, 6, head);
                    }
                } else {
                    draw.fill(0,0, totalW, totalH, plate);
                    if (title.value && titleBar.value) {
                        draw.fill(0,0, totalW, titleH + PAD - 1, head);
                    }
                }
            }
        }
        // Text starts one unit above the padding, which matches the − 2 in the height.
        int y = PAD - 1;
        if (title.value) {
            // Centered using headingW, which collect measured while the title was on.
            draw.component(heading, (totalW - headingW) / 2, y, 0xFFFFFFFF, shadow.value);
            y += LINE + 1;
        }
        for (Row row : rows) {
            draw.component(row.name, PAD, y, 0xFFFFFFFF, shadow.value);
            if (numbers.value) {
                // Right-aligned at the box edge, like vanilla's sidebar.
                draw.component(row.value, totalW - PAD - row.valueW, y, 0xFFFFFFFF, shadow.value);
            }
            // Rows advance by LINE only; the extra unit belongs to the title row alone.
            y += LINE;
        }
    }
}
