/*
 * Shows the ender pearl cooldown, and the wind charge cooldown when enabled, as rows with the item
 * icon, seconds left and a progress bar. Each tick a Tracker reads its item's cooldown share from
 * the player and notes when a cooldown began. From this it estimates time left by how fast the
 * share falls. rows decides how many rows show, and width, height and draw all follow it. With
 * hide ready on, an item that is not cooling gets no row.
 */
package net.landavan.welmebex.qol.modules;

import java.util.Locale;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class PearlCooldown extends HudModule {
    private static final int WIDTH = 92;
    private static final int ROW = 20;

    private final Setting.Bool wind = add(new Setting.Bool("wind_charge", "Also wind charge", false));
    private final Setting.Bool hideReady = add(new Setting.Bool("hide_ready", "Hide when ready", false));

    private final Tracker pearl = new Tracker(Items.ENDER_PEARL);
    private final Tracker windCharge = new Tracker(Items.WIND_CHARGE);

    private static final class Tracker {
        final Item item;
        /**
         * Created lazily by update or draw.
         */
        ItemStack stack;
        long startedAt;
        /**
         * Cooldown share left at the last update, 0 when ready.
         */
        float percent;
        /**
         * Share at startedAt, the base for the rate in secondsLeft.
         */
        float startPercent;

        Tracker(Item item) {
            this.item = item;
        }

        void update(Minecraft mc) {
            if (stack == null) stack = new ItemStack(item);
            float now = mc.player.getCooldowns().getCooldownPercent(stack, 0f);
            // A use while one was already running restarts the bar at full, so resync the clock.
            if (now > 0 && (percent == 0f || now > percent + 0.05f)) {
                startedAt = System.currentTimeMillis();
                startPercent = now;
            }
            percent = now;
        }

        /** Seconds left, or -1 until enough history exists to know the length. */
        float secondsLeft() {
            float done = startPercent - percent;
            long elapsed = System.currentTimeMillis() - startedAt;
            // A drop under 0.02 or under 50 ms would give a rate from too little data, so -1 is
            // returned and shown as "...".
            if (done < 0.02f || elapsed < 50) return -1;
            // Extrapolates from the rate so far. Example: started at 1.0, now 0.5 after 500 ms
            // gives 0.5 s × 0.5 / 0.5 = 0.5 s.
            return elapsed / 1000f * percent / done;
        }
    }

    public PearlCooldown() {
        super("pearl_cooldown", "Pearl Cooldown",
                "Shows how long until you can throw your next ender pearl.",
                Category.PVP, "EP", false, 0.5f, 0.66f);
    }

    @Override
    public void tick(Minecraft mc) {
        if (mc.player == null) return;
        pearl.update(mc);
        if (wind.value) windCharge.update(mc);
    }

    private int rows(boolean preview) {
        if (preview || !hideReady.value) return wind.value ? 2 : 1;
        // Counts only trackers still cooling, and counts wind charge only if it is enabled.
        return (pearl.percent > 0 ? 1 : 0) + (wind.value && windCharge.percent > 0 ? 1 : 0);
    }

    @Override
    public int width(Draw d, boolean preview) {
        return rows(preview) == 0 ? 0 : WIDTH;
    }

    @Override
    public int height(Draw d, boolean preview) {
        int rows = rows(preview);
        // 20 px rows with 2 px gaps; two rows give 42.
        return rows == 0 ? 0 : rows * ROW + (rows - 1) * 2;
    }

    @Override
    public void draw(Draw d, boolean preview) {
        int y = 0;
        for (Tracker t : wind.value ? new Tracker[]{pearl, windCharge} : new Tracker[]{pearl}) {
            // Mirrors rows so the drawn rows match the reported height.
            if (!preview && hideReady.value && t.percent <= 0) continue;
            if (t.stack == null) t.stack = new ItemStack(t.item);
            // In preview a ready item shows a 40% bar so the layout can be seen.
            float percent = preview && t.percent <= 0 ? 0.4f : t.percent;
            if (background.value) plate(d, 0, y, WIDTH, ROW, 4);
            d.item(t.stack, 2, y + 2);
            if (percent <= 0) {
                d.textShadow("READY", 22, y + 6, 0xFF4ADE80);
            } else {
                float left = preview ? 0.4f : t.secondsLeft();
                String label = left < 0 ? "..." : String.format(Locale.ROOT, "%.1fs", left);
                d.textShadow(label, WIDTH - 5 - d.width(label), y + 4, 0xFFF2F3F5);
                int bw = WIDTH - 26;
                d.rrect(21, y + 14, bw, 3, 1, 0x40FFFFFF);
                // The bar grows as the cooldown runs. Example: percent 0.25 fills round(66 × 0.75)
                // = 50 px.
                d.rrect(21, y + 14, Math.max(2, Math.round(bw * (1f - percent))), 3, 1, accent.argb());
            }
            y += ROW + 2;
        }
    }
}
