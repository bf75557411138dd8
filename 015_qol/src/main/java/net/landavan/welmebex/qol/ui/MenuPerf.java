package net.landavan.welmebex.qol.ui;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Menu performance logging, enabled with {@code -Dwelmebex.debug.menu.perf=true}.
 * <p>Collects frame interval, extract time, draw ops, fills, allocations and GUI element counts, and prints averages about every two seconds.</p>
 * <p>Element counts are read by reflection from the GUI render state, by field name. If that fails, counting is switched off and the other measurements continue.</p>
 */
final class MenuPerf {
    static final boolean ON = Boolean.getBoolean("welmebex.debug.menu.perf");

    private static long windowStart, lastFrame;
    private static int frames;
    private static long intervalSum, extractSum, opsSum, fillsSum, elementsSum, layersSum, textsSum, allocSum;
    private static long maxInterval;
    private static long missesAt;
    private static long quadsAt;

    private static boolean reflectionFailed;
    private static Field stateField, strataField, upField, elementsField, glyphsField, textsField;

    private MenuPerf() {
    }

    /** Records one menu frame. {@code extractNanos} is the time spent extracting it and {@code allocBytes} the bytes allocated meanwhile. */
    static void frame(GuiGraphicsExtractor graphics, long extractNanos, int ops, int fills, long allocBytes) {
        long now = System.nanoTime();
        // The first frame has no predecessor and adds no interval, which is why the average
        // divides by frames - 1.
        if (lastFrame != 0L) {
            long interval = now - lastFrame;
            intervalSum += interval;
            maxInterval = Math.max(maxInterval, interval);
        }
        lastFrame = now;
        if (windowStart == 0L) windowStart = now;
        frames++;
        extractSum += extractNanos;
        opsSum += ops;
        fillsSum += fills;
        allocSum += allocBytes;

        int[] counts = count(graphics);
        elementsSum += counts[0];
        layersSum += counts[1];
        textsSum += counts[2];

        // A report needs at least two seconds and more than one frame; with one frame, frames - 1
        // would be zero.
        if (now - windowStart < 2_000_000_000L || frames <= 1) return;
        double secs = (now - windowStart) / 1e9;
        System.out.printf(Locale.ROOT,
                "[WelmeBex menu perf] fps=%.1f frame=%.2fms max=%.1fms extract=%.2fms ops=%d fills=%d batchedQuads=%d elements=%d layers=%d texts=%d alloc=%dKB runsMissed=%d fillsMode=%s%n",
                frames / secs, intervalSum / 1e6 / (frames - 1), maxInterval / 1e6, extractSum / 1e6 / frames,
                opsSum / frames, fillsSum / frames, (Draw.quads - quadsAt) / frames, elementsSum / frames, layersSum / frames,
                textsSum / frames, allocSum / frames / 1024, Shapes.cacheMisses() - missesAt, Draw.fillsMode());
        // Cache misses and quads are running totals; snapshotting them makes the next report show
        // only this window.
        missesAt = Shapes.cacheMisses();
        quadsAt = Draw.quads;
        windowStart = now;
        frames = 0;
        layersSum = elementsSum = fillsSum = opsSum = textsSum = allocSum = extractSum = intervalSum = 0L;
        maxInterval = 0L;
        lastFrame = 0L;
    }

    /** Bytes allocated by the current thread so far, or 0 when the JVM does not report it. */
    static long allocated() {
        try {
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            // Only the com.sun extension reports per-thread allocation. Any other bean yields 0.
            if (!(bean instanceof com.sun.management.ThreadMXBean internal)) return 0L;
            return internal.getCurrentThreadAllocatedBytes();
        } catch (RuntimeException | LinkageError e) {
            return 0L;
        }
    }

    /** {@code [elements and glyphs, layers, texts]} in the current GUI render state. */
    private static int[] count(GuiGraphicsExtractor graphics) {
        int[] out = new int[3];
        // After one failure, counting stays off and returns zeros for the rest of the session.
        if (reflectionFailed) return out;
        try {
            if (stateField == null) {
                // The last field whose type is named GuiRenderState is kept. If there is none, the
                // null access below throws and switches counting off.
                for (Field f : GuiGraphicsExtractor.class.getDeclaredFields())
                    if (f.getType().getSimpleName().equals("GuiRenderState")) stateField = f;
                stateField.setAccessible(true);
                Class<?> state = stateField.getType();
                strataField = state.getDeclaredField("strata");
                strataField.setAccessible(true);
                Class<?> node = Class.forName(state.getName() + "$Node", false, state.getClassLoader());
                upField = node.getDeclaredField("up");
                elementsField = node.getDeclaredField("elementStates");
                glyphsField = node.getDeclaredField("glyphStates");
                textsField = node.getDeclaredField("textStates");
                upField.setAccessible(true);
                elementsField.setAccessible(true);
                glyphsField.setAccessible(true);
                textsField.setAccessible(true);
            }
            Object state = stateField.get(graphics);
            for (Object root : (List<?>) strataField.get(state)) {
                // Each stratum is a chain of nodes linked through up, and each node counts as one
                // layer.
                for (Object n = root; n != null; n = upField.get(n)) {
                    out[1]++;
                    out[0] += size(elementsField.get(n)) + size(glyphsField.get(n));
                    out[2] += size(textsField.get(n));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            reflectionFailed = true;
            System.out.println("[WelmeBex menu perf] can not count GUI elements: " + e);
        }
        return out;
    }

    private static int size(Object list) {
        // A null or non-list value counts as 0.
        return list instanceof List<?> l ? l.size() : 0;
    }
}
