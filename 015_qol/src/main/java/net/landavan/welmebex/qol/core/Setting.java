package net.landavan.welmebex.qol.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * A single configurable control with an id, a display name and a JSON form
 * for saving and loading.
 */
public abstract class Setting {

    public final String id;
    public final String name;

    protected Setting(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public abstract JsonElement save();

    public abstract void load(JsonElement element);

    /** On/off switch. */
    public static final class Bool extends Setting {
        public boolean value;

        public Bool(String id, String name, boolean value) {
            super(id, name);
            this.value = value;
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(value);
        }

        @Override
        public void load(JsonElement element) {
            this.value = element.getAsBoolean();
        }
    }

    /** Numeric value between a minimum and maximum on a fixed step. */
    public static final class Slider extends Setting {
        public final double min;
        public final double max;
        public final double step;
        public final String suffix;
        public double value;

        public Slider(String id, String name, double min, double max, double step, double value, String suffix) {
            super(id, name);
            this.min = min;
            this.max = max;
            this.step = step;
            this.suffix = suffix;
            this.value = value;
        }

        /**
         * Snaps relative to min, then clamps, so a step that does not divide the range cannot push
         * the value past max. Example: min 0, step 0.5, v 1.3 gives round(2.6) = 3, so 1.5.
         */
        public void set(double v) {
            // snap to the step, then clamp into range
            double snapped = Math.round((v - min) / step) * step + min;
            this.value = Math.max(min, Math.min(max, snapped));
        }

        /**
         * Divides by max - min, so min must differ from max; gives 0 to 1 while value is within
         * range.
         */
        public float fraction() {
            return (float) ((value - min) / (max - min));
        }

        /** Human readable current value (no trailing ".0" on whole steps). */
        public String display() {
            // A step of 1 or more shows a whole number. A step from 0.1 made of whole tenths shows
            // one decimal and any other step shows two: step 0.25 shows "0.75". Locale.ROOT keeps
            // the decimal point regardless of the system locale.
            String num = step >= 1.0
                    ? String.valueOf(Math.round(value))
                    : String.format(java.util.Locale.ROOT,
                            step >= 0.1 && Math.abs(step * 10 - Math.rint(step * 10)) < 1e-9 ? "%.1f" : "%.2f", value);
            return num + suffix;
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(value);
        }

        @Override
        public void load(JsonElement element) {
            // A NaN leaves the current value. Anything else goes through set, so a hand-edited
            // file still loads on a step and inside the range.
            double v = element.getAsDouble();
            if (!Double.isNaN(v)) {
                set(v);
            }
        }
    }

    /** One of a fixed list of string options. */
    public static final class Mode extends Setting {
        public final String[] options;
        public int index;

        /**
         * The index is not checked here; current() throws if it lies outside options.
         */
        public Mode(String id, String name, int index, String... options) {
            super(id, name);
            this.options = options;
            this.index = index;
        }

        public String current() {
            return options[index];
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(current());
        }

        @Override
        public void load(JsonElement element) {
            // Matching ignores case. An unknown name keeps the previous index, and with duplicate
            // options the last match wins because the loop does not stop early.
            String wanted = element.getAsString();
            for (int i = 0; i < options.length; i++) {
                if (options[i].equalsIgnoreCase(wanted)) {
                    index = i;
                }
            }
        }
    }

    /**
     * A read-only line of text, not a control. The text is resolved lazily
     * on every call; a null result or a failing supplier yields an empty
     * string.
     */
    public static final class Info extends Setting {

        private final Supplier<String> text;

        public Info(String id, String name, Supplier<String> text) {
            super(id, name);
            this.text = text;
        }

        /**
         * Only runtime exceptions are swallowed; errors still propagate.
         */
        public String text() {
            try {
                String s = text.get();
                return s == null ? "" : s;
            } catch (RuntimeException e) {
                return "";
            }
        }

        @Override
        public JsonElement save() {
            // JsonNull marks an entry with no state to store; load ignores whatever comes back.
            return com.google.gson.JsonNull.INSTANCE;
        }

        @Override
        public void load(JsonElement element) {
            // never persisted
        }
    }

    /**
     * A button with a live label that runs an action when triggered. Never
     * persisted: the label is derived state and the action is code.
     */
    public static final class Action extends Setting {

        private final Supplier<String> label;
        private final Runnable run;

        public Action(String id, String name, Supplier<String> label, Runnable run) {
            super(id, name);
            this.label = label;
            this.run = run;
        }

        /**
         * Unlike Info, a null or throwing supplier is passed straight to the caller.
         */
        public String label() {
            return label.get();
        }

        public void run() {
            run.run();
        }

        @Override
        public JsonElement save() {
            return com.google.gson.JsonNull.INSTANCE;
        }

        @Override
        public void load(JsonElement element) {
            // never persisted
        }
    }

    /** A color picked from a fixed palette, saved as its palette index. */
    public static final class Tint extends Setting {

        // Fixed ARGB swatches.
        public static final int[] PALETTE = {
                0xFFFB923C, 0xFFFFFFFF, 0xFFF87171, 0xFFFACC15, 0xFF4ADE80, 0xFF38BDF8, 0xFFA78BFA, 0xFFF472B6,
        };

        public int index;

        /**
         * The index is not checked here; argb() throws if it lies outside PALETTE.
         */
        public Tint(String id, String name, int index) {
            super(id, name);
            this.index = index;
        }

        public int argb() {
            return PALETTE[index];
        }

        @Override
        public JsonElement save() {
            return new JsonPrimitive(index);
        }

        @Override
        public void load(JsonElement element) {
            int v = element.getAsInt();
            // An out-of-range saved index keeps the current one instead of failing later in
            // argb().
            if (v >= 0 && v < PALETTE.length) {
                this.index = v;
            }
        }
    }
}
