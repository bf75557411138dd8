package net.landavan.welmebex.qol.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Base of every feature. A module owns a stable id (used in the config), human readable metadata,
 * and a list of settings. Movable on-screen elements extend {@link HudModule}.
 *
 * <p>{@link #tick} runs once per client tick while enabled, {@link #always} runs every client tick
 * even while disabled so it can track state.
 */
public abstract class Module {

    public final String id;
    public final String name;
    public final String description;
    public final Category category;
    public final String icon;

    /**
     * Filled by add() in field order. Config save and load walk it in this order.
     */
    public final List<Setting> settings = new ArrayList<>();

    /** Optional keybind that toggles the module. */
    public KeyMapping key;
    /** When true the key does not toggle the module from the tick loop. */
    public boolean holdKey = false;

    private boolean enabled;
    /** The group this module sits in, set by {@link ModuleGroup#adopt}; null for a module on its own. */
    public ModuleGroup parent;

    protected Module(String id, String name, String description, Category category, String icon, boolean defaultEnabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
        this.icon = icon;
        this.enabled = false; // starts disabled; the saved state is applied by the config load
    }

    /**
     * Returns its argument, so a setting can be declared and registered in one field initializer.
     */
    protected final <T extends Setting> T add(T s) {
        settings.add(s);
        return s;
    }

    /** Its own switch, and the switch of the group it sits in. */
    public final boolean isEnabled() {
        return enabled && (parent == null || parent.isEnabled());
    }

    /** Its own switch alone, as saved and shown on its card. */
    public final boolean isOwnEnabled() {
        return enabled;
    }

    /** Whether {@link #saveExtra} data travels with profiles. */
    public boolean extraInProfiles() {
        return true;
    }

    /**
     * No-op when unchanged, so the hooks never fire twice and no save is scheduled.
     */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        this.enabled = value;
        // The flag is set before the hook runs, so the hook sees the new state. If the hook
        // throws, report switches the module off again without calling onDisable.
        try {
            if (value) onEnable(); else onDisable();
        } catch (RuntimeException | LinkageError e) {
            ModuleManager.report(this, e);
        }
        // Reached even when the hook failed, so whatever state results is saved.
        QolConfig.markDirty();
    }

    public final void toggle() {
        setEnabled(!enabled);
    }

    /** Config load path: sets state without firing lifecycle hooks or re-saving. */
    protected final void restoreEnabled(boolean value) {
        // Used by config load and ModuleManager.report. No hooks fire and no save is scheduled.
        this.enabled = value;
    }

    protected void onEnable() {}

    protected void onDisable() {}

    /** Runs every client tick, only while enabled. */
    public void tick(Minecraft mc) {}

    /** Runs every client tick regardless of enabled state. */
    public void always(Minecraft mc) {}

    /** Migrates settings saved by an older config version into the current layout. */
    public void migrate(int fromVersion, com.google.gson.JsonObject settingsJson) {}

    /** Persist module-specific data that does not fit the settings list (custom entry lists). */
    public void saveExtra(com.google.gson.JsonObject out) {}

    public void loadExtra(com.google.gson.JsonObject in) {}
}
