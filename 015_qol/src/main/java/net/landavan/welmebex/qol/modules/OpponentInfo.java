/*
 * Shows a card about the entity the player is aiming at or fighting: its name, distance, health
 * and, for ranked players, Elo, kit and a grid of tiers. Each tick a scan picks the target. If
 * nothing is found and the setting allows, the last player hit within the past 8 seconds is kept
 * while alive. The tick also records when a new UUID was locked and when the target was lost.
 * width must run first each frame because it fills current, which height and draw then read. draw
 * fades the card in over 180 ms and out over 900 ms, matching the 900 ms after which tick drops a
 * lost target.
 */
package net.landavan.welmebex.qol.modules;

import java.util.Locale;
import java.util.UUID;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.landavan.welmebex.qol.ui.Theme;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class OpponentInfo extends HudModule {
    private final Setting.Slider range = add(new Setting.Slider("range", "Scan range", 8, 96, 4, 48, " blocks"));
    private final Setting.Bool lastOpponent = add(new Setting.Bool("last_opponent", "Keep last opponent shown", true));
    private final Setting.Bool mobs = add(new Setting.Bool("mobs", "Show mobs too", false));
    private final Setting.Bool tiersGrid = add(new Setting.Bool("tiers", "Tiers of every source", true));

    private LivingEntity target;
    private UUID targetId;
    /**
     * Time in ms when the current UUID was first found; it changes only for a different entity, so
     * the fade-in does not restart while the same target stays.
     */
    private long lockedAt;
    /**
     * Time in ms when the target was lost, or 0 while it is still found; tick and fade both read 0
     * as not lost.
     */
    private long lostAt;

    public OpponentInfo() {
        super("opponent_info", "Opponent Info", "Elo and tiers from every source of the player you aim at or fight.",
                Category.PVP, "OP", true, 0.996f, 0.5f);
    }

    @Override
    public void tick(Minecraft mc) {
        Entity found = Targeting.scan(mc, range.value, mobs.value);
        long now = System.currentTimeMillis();
        // This fallback needs a loaded level, a hit less than 8000 ms ago and a live Player, so a
        // mob is never kept this way.
        if (found == null && lastOpponent.value && mc.level != null && now - Combat.lastHitAt < 8_000
                && Combat.lastTarget() instanceof Player p && p.isAlive()) found = p;
        if (found != null) {
            // targetId starts null, so the first find always locks and sets lockedAt.
            if (!found.getUUID().equals(targetId)) { targetId = found.getUUID(); lockedAt = now; }
            target = (LivingEntity) found;
            lostAt = 0;
        } else if (target != null && lostAt == 0) {
            // The lostAt == 0 guard keeps the first loss time, so later empty ticks do not push
            // the fade-out back.
            lostAt = now;
        }
        // Example: lost at 1000 ms, a tick at 1950 ms gives 950 > 900 and clears both fields, by
        // which time fade has reached 0.
        if (target != null && lostAt != 0 && now - lostAt > 900) { target = null; targetId = null; }
    }

    private float fade() {
        if (target == null) return 0;
        // Example: 90 ms after locking gives 0.5.
        float in = Math.min(1f, (System.currentTimeMillis() - lockedAt) / 180f);
        // Example: 450 ms after loss gives 0.5; the smaller of in and out wins.
        float out = lostAt == 0 ? 1f : Math.max(0f, 1f - (System.currentTimeMillis() - lostAt) / 900f);
        return Math.min(in, out);
    }

    private static Targeting.Info demo() {
        return new Targeting.Info("Opponent", "ELO", 0xFFFB923C, "sword", 1840,
                new String[]{"H2", "LT2", "HT3", null, "HT2", null}, 17, 20, 4.2, 9180, true, true);
    }

    /**
     * Set by width and read by height and draw; it holds whatever the last width call left.
     */
    private Targeting.Info current;

    @Override
    public int width(Draw d, boolean preview) {
        current = target != null ? Targeting.info(target) : preview ? demo() : null;
        return current == null ? 0 : 150;
    }

    @Override
    public int height(Draw d, boolean preview) {
        if (current == null) return 0;
        // These three heights must match h in card.
        return current.ranked() ? (tiersGrid.value ? 92 : 60) : 46;
    }

    @Override
    public void draw(Draw d, boolean preview) {
        Targeting.Info info = current;
        if (info == null) return;
        float old = d.alpha;
        // The demo card in preview has no target and draws at full strength; multiplying keeps any
        // outer alpha, and finally restores it even if card throws.
        d.alpha = old * (target == null ? 1f : fade());
        try {
            card(d, info);
        } finally {
            d.alpha = old;
        }
    }

    private void card(Draw d, Targeting.Info info) {
        int w = 150;
        int h = info.ranked() ? (tiersGrid.value ? 92 : 60) : 46;
        if (background.value) d.rrect(0, 0, w, h, 6, 0xC00B0C10);
        d.rrect(0, 0, 3, h, 1, accent.argb());
        int x = 9;
        if (info.clan() != null) {
            String tag = "[" + info.clan() + "]";
            d.textShadow(tag, x, 7, info.clanColor());
            x += d.width(tag) + 3;
        }
        // Leaves 40 px at the right for the distance text.
        d.textShadow(d.fit(info.name(), w - x - 40, 1f), x, 7, 0xFFF2F3F5);
        String dist = String.format(Locale.ROOT, "%.1fm", info.distance());
        // Right-aligns the distance: its width times the 0.75 scale, with a 7 px margin.
        d.textScaled(dist, w - 7 - d.width(dist) * 0.75f, 8, 0xFFB4B9C6, 0.75f);

        // A max health of 0 or less gives an empty bar instead of dividing by it.
        float hp = info.maxHealth() <= 0 ? 0 : Math.min(1f, info.health() / info.maxHealth());
        d.rrect(9, 19, w - 18, 4, 2, 0x40FFFFFF);
        // Example: half health fills 66 of the 132 px and mixes the colour halfway from red to
        // green; at least 2 px always show.
        d.rrect(9, 19, Math.max(2, Math.round((w - 18) * hp)), 4, 2, Theme.mix(0xFFF87171, 0xFF4ADE80, hp));
        d.textScaled(String.format(Locale.ROOT, "%.1f HP", info.health()), 9, 27, 0xFFB4B9C6, 0.7f);

        if (!info.ranked()) {
            String note = info.player() ? "No WelmeBex data yet" : "Not a player";
            d.textScaled(note, w - 7 - d.width(note) * 0.7f, 27, 0xFF8C92A2, 0.7f);
            return;
        }
        String elo = info.elo() > 0 ? String.valueOf(info.elo()) : "-";
        d.textScaled(elo, 9, 36, info.elo() > 0 ? Tiers.eloColor(info.elo()) : 0xFFB4B9C6, 2f);
        // The Elo is drawn at scale 2, so the labels beside it start after twice its width plus 4
        // px.
        int ex = 9 + Math.round(d.width(elo) * 2f) + 4;
        d.textScaled("ELO", ex, 37, 0xFFB4B9C6, 0.75f);
        d.textScaled(info.kit().toUpperCase(Locale.ROOT), ex, 46, accent.argb(), 0.75f);

        if (!tiersGrid.value) return;
        int col = (w - 18) / 3;
        // Source 0 is skipped; i - 1 places sources 1–3 on the row at y 58 and 4–6 at y 74, in 44
        // px columns. Example: i = 5 gives x 53, y 74. tiers() must have at least as many entries
        // as SOURCES.
        for (int i = 1; i < Targeting.SOURCES.length; i++) {
            int cx = 9 + ((i - 1) % 3) * col;
            int cy = 58 + ((i - 1) / 3) * 16;
            d.textScaled(Targeting.SOURCES[i][1].toUpperCase(Locale.ROOT), cx, cy, 0xFF8C92A2, 0.6f);
            String t = Tiers.format(info.tiers()[i]);
            d.textShadow(t, cx, cy + 6, info.tiers()[i] == null ? 0xFF8C92A2 : Tiers.tierColor(info.tiers()[i]));
        }
    }
}
