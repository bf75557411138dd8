package net.landavan.welmebex.qol.modules;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;

/**
 * Holds brightness above the vanilla ceiling. Values above 1 are written into
 * the option's backing field directly instead of through its setter.
 */
public final class Fullbright extends net.landavan.welmebex.qol.core.Module {
    private final Setting.Slider level = add(new Setting.Slider("level", "Brightness", 2, 15, 1, 15, "x"));

    /** The brightness you had before, so turning the module off can put it back. */
    private double saved = -1;

    private Field valueField;

    public Fullbright() {
        super("fullbright", "Fullbright",
                "Lights up caves and the night without torches.",
                Category.VISUAL, "FB", false);
    }

    /** Raises the option past its 0..1 range. Throws rather than failing silently. */
    private void force(OptionInstance<Double> option, double value) {
        try {
            if (valueField == null) {
                // The field lookup is done once and cached.
                valueField = OptionInstance.class.getDeclaredField("value");
                valueField.setAccessible(true);
            }
            valueField.set(option, value);
        } catch (ReflectiveOperationException e) {
            // Reported as an error so a broken game version can't look like the
            // module is simply doing nothing.
            throw new IllegalStateException("The brightness option cannot be raised on this game version", e);
        }
    }

    @Override
    public void tick(Minecraft mc) {
        OptionInstance<Double> gamma = mc.options.gamma();
        double current = gamma.get();
        // Only write when the value differs from the slider.
        if (current != level.value) {
            // Only the first in-range value is kept. A value already above 1 is never saved, and
            // disabling then falls back to 0.5.
            if (saved < 0 && current <= 1) {
                // Only remember a value in the normal 0..1 range.
                saved = current;
            }
            force(gamma, level.value);
        }
    }

    @Override
    protected void onDisable() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null) {
            // Restored through the normal setter, so only a 0..1 value is written.
            mc.options.gamma().set(saved >= 0 && saved <= 1 ? saved : 0.5);
        }
        // Cleared so the next enable saves the brightness afresh.
        saved = -1;
    }

    @Override
    public void saveExtra(JsonObject json) {
        // Kept across restarts so the old brightness can still be restored.
        if (saved >= 0) {
            json.addProperty("saved_gamma", saved);
        }
    }

    @Override
    public void loadExtra(JsonObject json) {
        if (json.has("saved_gamma")) {
            // A value saved in an earlier session is what disabling will restore.
            saved = json.get("saved_gamma").getAsDouble();
        }
    }
}
