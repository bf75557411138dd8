/*
 * Rebuilds an array of display rows once per tick from the player's effects that show an icon,
 * sorted by remaining duration, with names, clock text, bar fraction and colour already worked
 * out, so draw only reads them. width and height size the panel from the row count. With no rows,
 * draw paints two sample rows, while width and height report zero outside preview. The longest map
 * carries each effect's peak duration between ticks, so the bar fraction can be derived, and is
 * pruned when effects end. hidesVanilla is a static hook that reports whether the vanilla icons
 * should be suppressed.
 */
package net.landavan.welmebex.qol.modules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.landavan.welmebex.qol.ui.Theme;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * The potion-effect list turned into something you can read at a glance: a
 * coloured accent, the icon, the name, a time that only goes to minutes and
 * seconds, and a bar that drains.
 */
public final class EffectsHud extends HudModule {
    /**
     * Set by the constructor so the static hidesVanilla can reach the settings.
     */
    private static EffectsHud instance;
    /**
     * Row height in pixels; rows are separated by 2 px gaps.
     */
    private static final int ROW = 24;
    private static final int WIDTH = 118;
    /**
     * Indexed by level; index 0 is never shown because only levels above 1 get a numeral, and
     * levels past X fall back to digits.
     */
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /**
     * @return whether the vanilla effect icons should be hidden
     */
    public static boolean hidesVanilla() {
        EffectsHud self = instance;
        // False until the module is constructed and enabled.
        return self != null && self.isEnabled() && self.hideVanilla.value;
    }

    public EffectsHud() {
        super("effects", "Potion Effects",
                "Your effects with icons, time left and a draining bar.",
                Category.PVP, "PE", true, 0.996f, 0.2f);
        instance = this;
    }

    private final Setting.Bool hideVanilla = add(new Setting.Bool(
            "hide_vanilla", "Hide vanilla effect icons", true));
    private final Setting.Bool bar = add(new Setting.Bool("bar", "Time bar", true));
    private final Setting.Bool blink = add(new Setting.Bool("blink", "Blink when ending", true));

    /**
     * Longest duration seen per effect, so the bar has something to drain from
     * even when only the remaining time is known.
     */
    private final Map<String, Integer> longest = new HashMap<>();

    /** One row, already made presentable, in the order it should appear. */
    private record Row(MobEffectInstance effect, String name, String time,
            float fraction, int color, boolean ending) {}

    /**
     * Replaced as a whole each tick rather than edited, so draw always reads a complete array.
     */
    private Row[] rows = new Row[0];
    /**
     * Scratch list that is reused each tick and cleared at the start.
     */
    private final List<MobEffectInstance> effects = new ArrayList<>();

    @Override
    public void tick(Minecraft mc) {
        effects.clear();
        if (mc.player == null) {
            rows = new Row[0];
            return;
        }
        for (MobEffectInstance effect : mc.player.getActiveEffects()) {
            // Effects can ask not to show an icon.
            if (effect.showIcon()) {
                effects.add(effect);
            }
        }
        if (effects.isEmpty()) {
            rows = new Row[0];
            // With nothing shown, every remembered peak duration is dropped.
            longest.clear();
            return;
        }
        // Longest first, infinite ones on top.
        effects.sort((a, b) -> Integer.compare(
                b.isInfiniteDuration() ? Integer.MAX_VALUE : b.getDuration(),
                a.isInfiniteDuration() ? Integer.MAX_VALUE : a.getDuration()));

        Row[] built = new Row[effects.size()];
        for (int i = 0; i < built.length; i++) {
            MobEffectInstance effect = effects.get(i);
            String key = effect.getEffect().getRegisteredName();
            int duration = effect.getDuration();
            // The default of 1 keeps max at least 1, so the division below never divides by zero.
            // For example, first seen at 600 ticks gives max 600 and a full bar, and at 300 ticks
            // later the fraction is 0.5.
            int max = Math.max(duration, longest.getOrDefault(key, 1));
            longest.put(key, max);

            // Infinite effects always show a full bar.
            float fraction = effect.isInfiniteDuration() ? 1f : (float) duration / max;
            int level = effect.getAmplifier() + 1;
            // Amplifier 1 gives level 2 and the suffix " II"; level 1 gets no numeral, and level
            // 12 shows "12".
            String name = effect.getEffect().value().getDisplayName().getString()
                    + (level > 1 ? " " + (level < ROMAN.length ? ROMAN[level] : String.valueOf(level)) : "");
            // Durations are in ticks, so dividing by 20 gives whole seconds.
            String time = effect.isInfiniteDuration() ? "**:**" : clock(duration / 20);
            // Under 200 ticks means under 10 seconds left.
            boolean ending = blink.value && !effect.isInfiniteDuration() && duration < 200;

            // The OR forces the effect colour fully opaque.
            built[i] = new Row(effect, name, time, fraction,
                    0xff000000 | effect.getEffect().value().getColor(), ending);
        }
        this.rows = built;

        // Forget durations for effects that are gone, so the map can't grow forever.
        if (longest.size() > built.length) {
            // A key is dropped when no current row has that registered name; this only runs when
            // the map holds more keys than there are rows.
            longest.keySet().removeIf(k -> {
                for (Row r : rows) {
                    if (r.effect.getEffect().getRegisteredName().equals(k)) return false;
                }
                return true;
            });
        }
    }

    @Override
    public int width(Draw d, boolean preview) {
        // A zero width hides the panel when there are no effects, except in preview.
        return rows.length == 0 && !preview ? 0 : WIDTH;
    }

    @Override
    public int height(Draw d, boolean preview) {
        int n = rows.length == 0 ? (preview ? 2 : 0) : rows.length;
        // n rows plus n-1 gaps: 3 rows give 72 + 4 = 76, and the 2 preview rows give 50.
        return n == 0 ? 0 : n * ROW + (n - 1) * 2;
    }

    @Override
    public void draw(Draw d, boolean preview) {
        if (rows.length == 0) {
            row(d, 0, null, "Speed II", "1:30", 0.75f, 0xff33ebff, false);
            row(d, ROW + 2, null, "Fire Resistance", "7:42", 0.95f, 0xffff9900, false);
            return;
        }
        // Flips every 250 ms, so rows that are ending alternate between dim and normal.
        boolean blinkOff = (System.currentTimeMillis() / 250) % 2 == 0;
        int y = 0;
        for (Row r : rows) {
            row(d, y, r.effect, r.name, r.time, r.fraction, r.color, r.ending && blinkOff);
            y += ROW + 2;
        }
    }

    private static String clock(int seconds) {
        int s = seconds % 60;
        // 65 seconds gives "1:05" and 600 gives "10:00"; minutes are not wrapped into hours.
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }

    private void row(Draw d, int y, MobEffectInstance effect, String name, String time,
            float fraction, int color, boolean dim) {
        if (background.value) {
            plate(d, 0, y, WIDTH, ROW, 4);
        }
        // A 2 px accent strip in the effect colour on the left edge.
        d.rrect(0, y + 4, 2, 16, 1, color);

        if (effect != null) {
            d.sprite(Hud.getMobEffectSprite(effect.getEffect()), 5, y + 3, 18, 18);
        } else {
            // Sample rows have no effect instance, so a rounded square in the row colour is drawn
            // where the icon goes.
            d.rrect(6, y + 4, 16, 16, 4, Theme.alpha(color, 0.8f));
        }

        int textColor = dim ? 0xffb4b9c6 : 0xfff2f3f5;
        // The name fits in what is left after the icon area and the time: with a 20 px time that
        // is 118 - 30 - 20 - 4 = 64 px.
        d.textShadow(d.fit(name, WIDTH - 30 - d.width(time) - 4, 1f), 27, y + 4, textColor);
        // The time is drawn at 0.8 scale and right-aligned 5 px from the edge.
        d.textScaled(time, WIDTH - 5 - d.width(time) * 0.8f, y + 5,
                dim ? 0xff8c92a2 : accent.argb(), 0.8f);

        if (bar.value) {
            int bw = WIDTH - 32;
            d.rrect(27, y + 16, bw, 3, 1, 0x40ffffff);
            // The fraction is clamped to 0..1 and the fill is at least 2 px wide, so a nearly
            // drained bar stays visible; at 0.5 the 86 px track fills 43 px.
            d.rrect(27, y + 16, Math.max(2, Math.round(bw * Math.max(0f, Math.min(1f, fraction)))),
                    3, 1, color);
        }
    }
}
