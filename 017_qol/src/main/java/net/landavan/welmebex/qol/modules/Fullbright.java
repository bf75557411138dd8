/*
 * Each tick while enabled, writes the slider's level into the game's gamma option by reflection on
 * its private value field, which skips the option's usual range check. It remembers the gamma it
 * replaced. On disable it sets that back through the normal setter and forgets it. saveExtra and
 * loadExtra persist the remembered value across restarts.
 */
package net.landavan.welmebex.qol.modules;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;

/** Removes darkness outdoors and in caves by raising gamma. The previous value is remembered. */
public final class Fullbright extends net.landavan.welmebex.qol.core.Module {
    private final Setting.Slider level = add(new Setting.Slider("level", "Brightness", 2, 15, 1, 15, "x"));
    /**
     * A value of -1 means nothing is remembered; only values from 0 to 1 are ever stored here.
     */
    private double saved = -1.0;
    private Field valueField;

    public Fullbright() {
        super("fullbright", "Fullbright", "Lights up caves and the night without torches.", Category.VISUAL, "FB", false);
    }

    /** Removes the [0,1] restriction by writing straight into the option's internal value. */
    private void force(OptionInstance<Double> option, double value) {
        try {
            // The field is looked up once and cached for later calls.
            if (valueField == null) {
                valueField = OptionInstance.class.getDeclaredField("value");
                valueField.setAccessible(true);
            }
            valueField.set(option, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The brightness option cannot be raised on this game version", e);
        }
    }

    @Override
    public void tick(Minecraft mc) {
        OptionInstance<Double> gamma = mc.options.gamma();
        double current = gamma.get();
        if (current != level.value) {
            // Example: gamma 0.5 with level 15 stores 0.5 and writes 15; the next tick reads 15,
            // equal to the level, so nothing happens.
            if (saved < 0 && current <= 1.0) saved = current;
            force(gamma, level.value);
        }
    }

    @Override
    protected void onDisable() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null) {
            // A missing or out-of-range saved value falls back to 0.5.
            mc.options.gamma().set(saved >= 0 && saved <= 1 ? saved : 0.5);
        }
        saved = -1;
    }

    @Override public boolean extraInProfiles() { return false; }

    @Override
    public void saveExtra(JsonObject json) {
        if (saved >= 0) json.addProperty("saved_gamma", saved);
    }

    @Override
    public void loadExtra(JsonObject json) {
        if (json.has("saved_gamma")) saved = json.get("saved_gamma").getAsDouble();
    }
}
