/*
 * Holds the damage tilt option at zero while enabled and remembers the earlier value, so that
 * disabling the module restores it. The remembered value is also written to the module's extra
 * JSON, so it survives a restart while the module is on.
 */
package net.landavan.welmebex.qol.modules;

import com.google.gson.JsonObject;

import net.landavan.welmebex.qol.core.Category;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;

public final class NoHurtCam extends net.landavan.welmebex.qol.core.Module {

    /**
     * -1 means no value is remembered.
     */
    private double saved = -1;

    public NoHurtCam() {
        super("no_hurt_cam", "No Hurt Cam", "Keeps the camera steady when you take damage.",
                Category.PVP, "HC", false);
    }

    @Override
    public void tick(Minecraft mc) {
        OptionInstance<Double> tilt = mc.options.damageTiltStrength();
        if (tilt.get() != 0.0d) {
            // Only the first non-zero value is kept, so a later reset to zero in tick cannot
            // overwrite it.
            if (saved < 0) {
                saved = tilt.get();
            }
            tilt.set(0.0d);
        }
    }

    @Override
    protected void onDisable() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null) {
            // Falls back to 1.0 when no earlier value was remembered.
            mc.options.damageTiltStrength().set(saved >= 0 ? saved : 1.0d);
        }
        saved = -1;
    }

    @Override
    public void saveExtra(JsonObject json) {
        if (saved >= 0) {
            json.addProperty("saved_tilt", saved);
        }
    }

    @Override
    public void loadExtra(JsonObject json) {
        if (json.has("saved_tilt")) {
            saved = json.get("saved_tilt").getAsDouble();
        }
    }
}
