/*
 * Holds several small HUD readouts, each a TextHud whose lines() returns label and value pairs
 * through the shared one() helper. Cps reads the Clicks counters, while Combo and Reach read
 * static fields on Combat, which other code updates. Combo also writes its slider back into
 * Combat, so that class and this one share state both ways. Speed is the only readout that keeps
 * its own state: tick() updates a smoothed value and lines() just formats it. When preview is true
 * and there is no live data, several readouts return made-up sample values instead of a dash.
 */
package net.landavan.welmebex.qol.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.core.TextHud;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/** HUD modules that show live information: FPS, ping, click speed, combo, last hit reach, position and movement speed. */
public final class InfoHuds {
    private InfoHuds() {}

    /**
     * Wraps one label and value as a one-element list, the shape every lines() override here
     * returns.
     */
    private static List<String[]> one(String label, String value) {
        return List.<String[]>of(new String[]{label, value});
    }

    public static final class Fps extends TextHud {
        public Fps() {
            super("fps", "FPS", "Shows your frames per second.",
                    Category.HUD, "FP", true, 0.004F, 0.008F);
        }

        @Override
        protected List<String[]> lines(Minecraft mc, boolean preview) {
            return one("FPS", String.valueOf(mc.getFps()));
        }
    }

    public static final class Ping extends TextHud {
        public Ping() {
            super("ping", "Ping", "Shows your latency to the server.",
                    Category.HUD, "MS", false, 0.004F, 0.060F);
        }

        @Override
        protected List<String[]> lines(Minecraft mc, boolean preview) {
            // Stays -1 when there is no player, no connection or no entry for this player; the
            // check below also treats a latency of 0 as unknown.
            int latency = -1;
            if (mc.player != null && mc.getConnection() != null) {
                PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
                if (info != null) latency = info.getLatency();
            }
            return one("PING", latency > 0 ? latency + " ms" : preview ? "23 ms" : "-");
        }
    }

    public static final class Cps extends TextHud {
        private final Setting.Bool right = add(new Setting.Bool("right", "Show right click", true));

        public Cps() {
            super("cps", "CPS", "Counts your left and right clicks per second.",
                    Category.PVP, "CP", true, 0.004F, 0.112F);
        }

        @Override
        protected List<String[]> lines(Minecraft mc, boolean preview) {
            return one("CPS", right.value ? (Clicks.left() + " | " + Clicks.right()) : String.valueOf(Clicks.left()));
        }
    }

    public static final class Combo extends TextHud {
        private final Setting.Slider reset = add(new Setting.Slider("reset", "End combo after", 1, 6, 0.5, 3, " s"));
        private final Setting.Bool hideIdle = add(new Setting.Bool("hide_idle", "Hide without combo", false));

        public Combo() {
            super("combo", "Combo Counter", "Counts the hits you land in a row before you get hit yourself.",
                    Category.PVP, "CO", true, 0.500F, 0.620F);
        }

        @Override
        public void always(Minecraft mc) {
            // Converts the slider's seconds to milliseconds, e.g. 2.5 s becomes 2500, and does so
            // on every call so a slider change applies at once.
            Combat.resetAfterMs = Math.round(reset.value * 1000);
        }

        @Override
        protected List<String[]> lines(Minecraft mc, boolean preview) {
            int combo = Combat.combo;
            // Zero or below means no combo is running; with hideIdle on, an empty list leaves the
            // HUD without any lines.
            if (combo <= 0) {
                if (preview) return one("COMBO", "5 hits");
                return hideIdle.value ? List.of() : one("COMBO", "-");
            }
            return one("COMBO", combo + (combo == 1 ? " hit" : " hits"));
        }
    }

    public static final class Reach extends TextHud {
        public Reach() {
            super("reach", "Reach Display", "Shows the distance of your last hit.",
                    Category.PVP, "RE", false, 0.500F, 0.670F);
        }

        @Override
        protected List<String[]> lines(Minecraft mc, boolean preview) {
            // A hit counts only if a reach was recorded (non-negative) and it landed under 5000 ms
            // ago, so a hit 6 s old shows a dash.
            boolean fresh = Combat.lastReach >= 0 && System.currentTimeMillis() - Combat.lastHitAt < 5000;
            if (!fresh) return one("REACH", preview ? "2.87 blocks" : "-");
            // Locale.ROOT keeps the decimal point a dot whatever the user's locale, e.g. "2.87
            // blocks".
            return one("REACH", String.format(Locale.ROOT, "%.2f blocks", Combat.lastReach));
        }
    }

    public static final class Coordinates extends TextHud {
        private final Setting.Bool direction = add(new Setting.Bool("direction", "Show direction", true));

        public Coordinates() {
            super("coordinates", "Coordinates", "Shows your position and the direction you face.",
                    Category.HUD, "XY", false, 0.004F, 0.200F);
        }

        @Override
        protected List<String[]> lines(Minecraft mc, boolean preview) {
            // With no player, the sample position is shown whether or not this is a preview, with
            // the direction line following the setting.
            if (mc.player == null) {
                return direction.value
                        ? List.of(new String[]{"XYZ", "120 64 -38"}, new String[]{"DIR", "North (-Z)"})
                        : one("XYZ", "120 64 -38");
            }
            List<String[]> lines = new ArrayList<>(2);
            // Floor rather than a plain cast, so a position of -0.5 gives block -1 instead of 0.
            lines.add(new String[]{"XYZ", (int) Math.floor(mc.player.getX()) + " " + (int) Math.floor(mc.player.getY()) + " " + (int) Math.floor(mc.player.getZ())});
            if (direction.value) {
                lines.add(new String[]{"DIR", switch (mc.player.getDirection()) {
                    case NORTH -> "North (-Z)";
                    case SOUTH -> "South (+Z)";
                    case WEST -> "West (-X)";
                    case EAST -> "East (+X)";
                    // Catches any facing outside the four horizontal cases.
                    default -> "-";
                }});
            }
            return lines;
        }
    }

    public static final class Speed extends TextHud {
        private double speed;

        public Speed() {
            super("speed", "Speed", "Shows how fast you move in blocks per second.",
                    Category.MOVEMENT, "SP", false, 0.004F, 0.280F);
        }

        @Override
        public void tick(Minecraft mc) {
            if (mc.player == null) {
                // Resetting means the readout starts again from zero once a player exists.
                speed = 0;
                return;
            }
            double dx = mc.player.getX() - mc.player.xo;
            double dz = mc.player.getZ() - mc.player.zo;
            // xo and zo hold the position one tick earlier, so this is horizontal blocks per tick
            // times 20 ticks per second; vertical motion is ignored.
            double now = Math.sqrt(dx * dx + dz * dz) * 20;
            // Moves 40% of the way toward the new sample each tick to smooth jitter, e.g. from 0
            // toward 5 it reads 2.0, then 3.2.
            speed += (now - speed) * 0.4;
        }

        @Override
        protected List<String[]> lines(Minecraft mc, boolean preview) {
            return one("SPEED", String.format(Locale.ROOT, "%.1f b/s", speed));
        }
    }
}
