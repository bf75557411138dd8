/*
 * Adjusts mouse and trackpad input on macOS. scroll rewrites each scroll event: it turns Shift
 * plus horizontal scroll into vertical scroll, drops sideways swipes in game, and turns fractional
 * trackpad deltas into whole hotbar steps through an accumulator. always runs on each call and
 * switches the game's Ctrl-click-as-right-click behaviour; once a gesture ends without producing a
 * step, it injects one slot step through the mouse handler. scroll returns null to keep an event
 * unchanged, an empty array to drop it, or a new x, y pair.
 */
package net.landavan.welmebex.qol.modules;

import java.util.Locale;

import org.lwjgl.glfw.GLFW;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Compat;
import net.minecraft.client.Minecraft;

public final class MacInput extends net.landavan.welmebex.qol.core.Module {

    public static final boolean MAC =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    private static MacInput instance;
    private static boolean replaying;

    /**
     * Starting true means that on a Mac with the fix on, the first always call passes false to
     * Compat.
     */
    private boolean ctrlApplied = true;

    private double acc;
    private long lastEvent;
    private boolean stepped;
    private int fast;
    /**
     * 130 ms without scroll events ends a gesture; events less than 30 ms apart count as a fast
     * stream.
     */
    static final long GESTURE_GAP = 130_000_000L;
    private static final long STREAM_GAP = 30_000_000L;

    private final Setting.Bool ctrlClick = add(new Setting.Bool(
            "ctrl_click", "Ctrl + click stays a left click", true));
    private final Setting.Bool shiftScroll = add(new Setting.Bool(
            "shift_scroll", "Shift + scroll scrolls up and down", true));
    private final Setting.Bool sideways = add(new Setting.Bool(
            "sideways", "Ignore sideways swipes on the hotbar", true));
    private final Setting.Bool gesture = add(new Setting.Bool(
            "gesture_step", "Every scroll switches at least one slot", true));
    private final Setting.Slider trackpad = add(new Setting.Slider(
            "trackpad", "Trackpad scroll damping (0 = off)", 0, 40, 1, 20, ""));
    private final Setting.Bool reverse = add(new Setting.Bool(
            "reverse_hotbar", "Reverse hotbar scrolling", false));
    private final Setting.Bool lock = add(new Setting.Bool(
            "lock_scroll", "Lock scrolling while attacking or using", false));

    public MacInput() {
        super("mac_input", "macOS Fixes", "On a Mac: Ctrl + click stays a left click, " +
                "Shift + scroll works and every scroll switches the hotbar slot, however light.",
                Category.MOVEMENT, "MI", false);
        instance = this;
        if (MAC) {
            restoreEnabled(true);
        }
    }

    private static boolean active() {
        MacInput self = instance;
        return MAC && self != null && self.isEnabled();
    }

    public static boolean ctrlClickFix() {
        return active() && instance.ctrlClick.value;
    }

    public static boolean replaying() {
        return replaying;
    }

    public static void setReplaying(boolean value) {
        replaying = value;
    }

    public static double[] scroll(double x, double y) {
        if (!active()) {
            return UNCHANGED;
        }
        Minecraft mc = Minecraft.getInstance();
        boolean shift = Compat.rawKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || Compat.rawKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
        return instance.transform(x, y, shift, inGame(mc), busy(mc), System.nanoTime());
    }

    private static boolean inGame(Minecraft mc) {
        return mc.player != null && mc.gui.screen() == null && mc.gui.overlay() == null;
    }

    private static boolean busy(Minecraft mc) {
        return inGame(mc) && (mc.options.keyAttack.isDown() || mc.options.keyUse.isDown());
    }

    double[] transform(double x, double y, boolean shift, boolean inGame, boolean busy, long now) {
        double nx = x;
        double ny = y;

        // Only purely horizontal events are swapped, so a Shift scroll that has a vertical part
        // passes through.
        if (shiftScroll.value && shift && ny == 0 && nx != 0) {
            ny = nx;
            nx = 0;
        }

        if (sideways.value && inGame && !shift) {
            nx = 0;
        }

        if (!inGame) {
            // Outside the game an event is kept unchanged, dropped if both axes became zero, or
            // otherwise rewritten.
            return nx == x && ny == y ? UNCHANGED : nx == 0 && ny == 0 ? DROP : new double[] { nx, ny };
        }

        if (lock.value && busy) {
            return DROP;
        }

        // The horizontal amount is only left over here when Shift is held.
        double v = ny != 0 ? ny : nx;
        if (v == 0) {
            return DROP;
        }
        double sign = reverse.value ? -1 : 1;

        // Whole-number deltas of at least 1 pass straight through as steps and reset the
        // accumulator.
        boolean whole = Math.abs(v) >= 0.999 && Math.abs(v - Math.rint(v)) < 1.0e-6;
        if (whole) {
            acc = 0;
            stepped = true;
            lastEvent = now;
            fast = 0;
            return new double[] { 0, v * sign };
        }

        long gap = now - lastEvent;
        // A new gesture starts after a gap over 130 ms or when the direction reverses, and any
        // leftover is discarded.
        if (gap > GESTURE_GAP || (acc != 0 && Math.signum(acc) != Math.signum(v))) {
            acc = 0;
            stepped = false;
            fast = 0;
        }
        fast = gap < STREAM_GAP ? fast + 1 : 0;
        lastEvent = now;
        acc += v;

        // Once two events in a row have come under 30 ms apart, one slot needs trackpad / 10 of
        // movement: the default 20 gives 2.0, otherwise 1.0. A setting of 0 turns this damping
        // off.
        double threshold = fast >= 2 && trackpad.value > 0 ? trackpad.value / 10.0 : 1.0;
        // Truncation keeps the remainder: acc 2.7 with threshold 1 gives 2 steps and leaves 0.7.
        int steps = (int) (acc / threshold);
        if (steps != 0) {
            acc -= steps * threshold;
            stepped = true;
            return new double[] { 0, steps * sign };
        }
        return DROP;
    }

    int flush(long now, boolean inGame, boolean busy) {
        // Fires only after the gesture has been quiet for 130 ms, still holds a leftover and has
        // produced no step yet.
        if (!gesture.value || stepped || acc == 0 || now - lastEvent < GESTURE_GAP) {
            return 0;
        }
        double pending = acc;
        acc = 0;
        stepped = true;
        // The leftover is cleared and marked as stepped even when no step is returned, so a tiny
        // or blocked gesture never fires later.
        if (!inGame || Math.abs(pending) < 0.03 || (lock.value && busy)) {
            return 0;
        }
        // At most one slot, in the direction of the leftover, and inverted when reverse is on.
        int step = pending > 0 ? 1 : -1;
        return reverse.value ? -step : step;
    }

    @Override
    public void always(Minecraft mc) {
        if (!MAC) {
            return;
        }
        boolean wanted = !ctrlClickFix();
        if (wanted != ctrlApplied) {
            ctrlApplied = wanted;
            Compat.ctrlClickEmulatesRightClick(mc, wanted);
        }
        // Steps can only be injected when the mouse handler implements ScrollInjector.
        if (!active() || !(mc.mouseHandler instanceof ScrollInjector injector)) {
            return;
        }
        int step = flush(System.nanoTime(), inGame(mc), busy(mc));
        if (step != 0) {
            injector.welmebexQol$injectScroll(0, step);
        }
    }

    /**
     * Callers tell a null result (keep the event) apart from an empty array (drop it).
     */
    private static final double[] UNCHANGED = null;
    private static final double[] DROP = new double[0];
}
