package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;

// View-only: the flag and tick value are read elsewhere to change the time you see.
public final class TimeChanger extends Module {

    // Day-time ticks for each Time option, in order.
    private static final long[] TICKS = { 0, 1000, 6000, 12000, 13000, 18000 };

    // Volatile is enough; no cross-field consistency needed.
    public static volatile boolean active;
    public static volatile long ticks = 6000;

    private final Setting.Mode time = add(new Setting.Mode("time", "Time", 2,
            "Sunrise", "Day", "Noon", "Sunset", "Night", "Midnight"));
    private final Setting.Bool clear = add(new Setting.Bool("clear_weather", "Clear weather", true));

    public TimeChanger() {
        super("time_changer", "Time Changer",
                "Sets the time of day and weather you see. Only on your screen.",
                Category.VISUAL, "TC", false);
    }

    @Override
    public void always(Minecraft mc) {
        // The Time option's index indexes TICKS directly. Both must keep the same length and
        // order.
        ticks = TICKS[time.index];
        active = isEnabled();
    }

    @Override
    public void tick(Minecraft mc) {
        // The weather is client-side state; resetting it every tick keeps it clear.
        if (clear.value && mc.level != null) {
            // Reapplied on every tick while the option is on, so weather updates never stay
            // visible.
            mc.level.setRainLevel(0);
            mc.level.setThunderLevel(0);
        }
    }
}
