/*
 * Each tick while enabled, sets the damage tilt option to zero and remembers the nonzero value it
 * replaced. On disable it restores that value, or 1.0 if none was remembered, and clears it.
 * saveExtra and loadExtra persist the remembered value.
 */
package net.landavan.welmebex.qol.modules;

import com.google.gson.JsonObject;

import net.landavan.welmebex.qol.core.Category;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;

/** Disables the hurt camera shake. */
public final class NoHurtCam extends net.landavan.welmebex.qol.core.Module {
    private double saved = -1.0;

    public NoHurtCam() {
        super("no_hurt_cam", "No Hurt Cam", "Keeps the camera steady when you take damage.", Category.PVP, "HC", false);
    }

    @Override
    public void tick(Minecraft mc) {
        OptionInstance<Double> tilt = mc.options.damageTiltStrength();
        if (tilt.get() != 0.0) {
            // Only the first nonzero value is kept, since saved stays non-negative until disable.
            if (saved < 0) saved = tilt.get();
            tilt.set(0.0);
        }
    }

    @Override
    protected void onDisable() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null) mc.options.damageTiltStrength().set(saved >= 0 ? saved : 1.0);
        saved = -1;
    }

    @Override public boolean extraInProfiles() { return false; }

    @Override
    public void saveExtra(JsonObject json) {
        if (saved >= 0) json.addProperty("saved_tilt", saved);
    }

    @Override
    public void loadExtra(JsonObject json) {
        if (json.has("saved_tilt")) saved = json.get("saved_tilt").getAsDouble();
    }
}
