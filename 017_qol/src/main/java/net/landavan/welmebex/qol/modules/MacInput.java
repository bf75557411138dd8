package net.landavan.welmebex.qol.modules;

import java.util.Locale;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Compat;
import net.minecraft.client.Minecraft;

/**
 * Mouse fixes that only apply on macOS:
 * <ul>
 *   <li><b>Ctrl + click</b> stays a left click instead of turning into a right click.</li>
 *   <li><b>Shift + scroll</b> works even if only a horizontal delta arrives.</li>
 *   <li><b>Every scroll gesture switches at least one hotbar slot.</b> Light trackpad scrolls are
 *       accumulated, and a gesture that never reached a full slot still gets one step.</li>
 * </ul>
 */
public final class MacInput extends net.landavan.welmebex.qol.core.Module {
    public static final boolean MAC = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("mac");

    /** Sentinels for {@link #transform}: pass through untouched, or cancel the event. */
    private static final double[] UNCHANGED = null;
    private static final double[] DROP = new double[0];
    /** Longer pauses count as a new gesture and reset the accumulator. */
    static final long GESTURE_GAP = 130_000_000L;
    /** Shorter pauses mean a continuous precise stream, eligible for damping. */
    private static final long STREAM_GAP = 30_000_000L;

    private static MacInput instance;
    /** Whether synthetic input events are being replayed. */
    private static boolean replaying;

    /**
     * Starts true, so with the fix off the first tick makes no call, and with the fix on it turns
     * emulation off once.
     */
    private boolean ctrlApplied = true;
    // Scroll gesture state.
    private double acc;
    private long lastEvent;
    private boolean stepped; // this gesture already produced its guaranteed step
    private int fast;

    private final Setting.Bool ctrlClick = add(new Setting.Bool("ctrl_click", "Ctrl + click stays a left click", true));
    private final Setting.Bool shiftScroll = add(new Setting.Bool("shift_scroll", "Shift + scroll scrolls up and down", true));
    private final Setting.Bool sideways = add(new Setting.Bool("sideways", "Ignore sideways swipes on the hotbar", true));
    private final Setting.Bool gesture = add(new Setting.Bool("gesture_step", "Every scroll switches at least one slot", true));
    private final Setting.Slider trackpad = add(new Setting.Slider("trackpad", "Trackpad scroll damping (0 = off)", 0, 40, 1, 20, ""));
    private final Setting.Bool reverse = add(new Setting.Bool("reverse_hotbar", "Reverse hotbar scrolling", false));
    private final Setting.Bool lock = add(new Setting.Bool("lock_scroll", "Lock scrolling while attacking or using", false));

    public MacInput() {
        super("mac_input", "macOS Fixes",
                "On a Mac: Ctrl + click stays a left click, Shift + scroll works and every scroll switches the hotbar slot, however light.",
                Category.MOVEMENT, "MI", false);
        instance = this;
        // Enabled by default only on macOS. active() still requires MAC regardless of the enabled
        // state.
        if (MAC) restoreEnabled(true);
    }

    private static boolean active() { return MAC && instance != null && instance.isEnabled(); }

    public static boolean ctrlClickFix() { return active() && instance.ctrlClick.value; }

    public static boolean replaying() { return replaying; }

    public static void setReplaying(boolean value) { replaying = value; }

    /** Applies every active correction and returns either a pass-through sentinel, {@link #DROP},
     *  or an explicit replacement vector. */
    public static double[] scroll(double x, double y) {
        if (!active()) return UNCHANGED;
        Minecraft mc = Minecraft.getInstance();
        boolean shift = Compat.rawKeyDown(340) || Compat.rawKeyDown(344); // LSHIFT / RSHIFT (GLFW)
        return instance.transform(x, y, shift, inGame(mc), busy(mc), System.nanoTime());
    }

    private static boolean inGame(Minecraft mc) {
        // An open screen or overlay means scrolling goes to the UI rather than the hotbar.
        return mc.player != null && mc.gui.screen() == null && mc.gui.overlay() == null;
    }

    /** Whether the attack or use key is held while in game. */
    private static boolean busy(Minecraft mc) {
        return inGame(mc)
                && (mc.options.keyAttack.isDown() || mc.options.keyUse.isDown());
    }

    /**
     * Returns the vector to process instead of the original scroll, or a sentinel. {@code inGame} selects
     * the hotbar path; menus get the corrected raw delta.
     */
    double[] transform(double x, double y, boolean shift, boolean inGame, boolean busy, long now) {
        // With Shift held, a purely horizontal delta is moved onto the vertical axis.
        double nx = x, ny = y;
        if (shiftScroll.value && shift && ny == 0 && nx != 0) { ny = nx; nx = 0; }

        // In game, sideways swipes without Shift are ignored.
        if (sideways.value && inGame && !shift) nx = 0;

        // Menus, chat and other screens keep the corrected raw vector.
        if (!inGame) return nx == x && ny == y ? UNCHANGED : (nx == 0 && ny == 0 ? DROP : new double[]{nx, ny});

        // Lock while attacking/using: swallow the scroll entirely so the selected slot can't change mid-hit.
        if (lock.value && busy) return DROP;

        double v = ny != 0 ? ny : nx; // hotbar scroll is whichever axis Shift + scroll ended up on
        if (v == 0) return DROP;                 // nothing left to apply on this axis

        // A whole-valued delta is a discrete wheel detent: it bypasses the trackpad accumulator.
        double sign = reverse.value ? -1 : 1;
        // 1.0 and -2.0 count as whole, while 0.5 and 1.25 do not.
        boolean whole = Math.abs(v) >= 0.999 && Math.abs(v - Math.rint(v)) < 1e-6;
        if (whole) {
            // Drop any trackpad residue so it can't add to a later step.
            acc = 0;
            stepped = true;
            lastEvent = now;
            fast = 0;
            return new double[]{0, v * sign};
        }

        // Reset the gesture after a pause or on a change of direction.
        long gap = now - lastEvent;
        // The sign check runs only while acc is nonzero, because signum(0) is 0.
        if (gap > GESTURE_GAP || (acc != 0 && Math.signum(acc) != Math.signum(v))) {
            acc = 0;
            stepped = false;
            fast = 0;
        }

        // With the gesture step on, the first contact of a gesture advances one slot immediately.
        if (gesture.value && !stepped && acc == 0 && Math.abs(v) >= 0.03) {
            stepped = true;
            fast = 0;
            lastEvent = now;
            return new double[]{0, v > 0 ? sign : -sign};
        }

        // Trackpads stream small fractional deltas in quick succession: after a short run of fast events
        // the damping setting raises the threshold for a slot change.
        fast = gap < STREAM_GAP ? fast + 1 : 0;
        lastEvent = now;
        acc += v;
        // For example, damping 20 gives a threshold of 2.0 once two consecutive events arrive
        // under 30 ms apart. Otherwise one slot needs a full 1.0.
        double threshold = fast >= 2 && trackpad.value > 0 ? trackpad.value / 10.0 : 1.0;
        // The cast truncates toward zero, so acc of -2.5 at threshold 1 gives -2 steps and keeps
        // -0.5.
        int steps = (int) (acc / threshold);
        if (steps == 0) return DROP;   // swallow the fractional remainder
        acc -= steps * threshold;
        stepped = true;                // a real switch happened: the pause no longer needs its step
        return new double[]{0, steps * sign};
    }

    /**
     * After a pause, a gesture that still produced nothing gets its single guaranteed step.
     */
    int flush(long now, boolean inGame, boolean busy) {
        // Fires at most once per gesture, only after 130 ms of silence and only while an unstepped
        // accumulator is nonzero.
        if (!gesture.value || stepped || acc == 0 || now - lastEvent < GESTURE_GAP) return 0;
        double a = acc;
        // State is cleared before the in-game and lock checks, so a step withheld here is never
        // retried.
        acc = 0;
        stepped = true;
        if (!inGame || Math.abs(a) < 0.03 || (lock.value && busy)) return 0;
        int step = a > 0 ? 1 : -1;
        return reverse.value ? -step : step;
    }

    @Override
    public void always(Minecraft mc) {
        if (!MAC) return;

        // Switch the Ctrl + click right-click emulation only when the wanted state changes.
        boolean wanted = !ctrlClickFix();
        if (wanted != ctrlApplied) {
            ctrlApplied = wanted;
            Compat.ctrlClickEmulatesRightClick(mc, wanted);
        }

        // Emit the pending guaranteed step once the pause has elapsed (see flush).
        if (active() && mc.mouseHandler instanceof ScrollInjector injector) {
            // flush applies the reverse setting itself, so the injected step is already in hotbar
            // direction.
            int step = flush(System.nanoTime(), inGame(mc), busy(mc));
            if (step != 0) injector.welmebexQol$injectScroll(0, step);
        }
    }
}
