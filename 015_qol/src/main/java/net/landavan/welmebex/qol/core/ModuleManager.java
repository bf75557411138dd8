package net.landavan.welmebex.qol.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * Owns every {@link Module}, in registration order, and drives their per tick work from one place
 * so individual modules do not each need their own end-tick hook.
 */
public final class ModuleManager {

    /**
     * Registration order is also tick order, config order and the order the menu sees.
     */
    private static final List<Module> MODULES = new ArrayList<>();
    /**
     * Modules already reported this run. One printed line per module keeps a broken feature from
     * burying the log.
     */
    private static final Set<String> REPORTED = new HashSet<>();

    private ModuleManager() {}

    /**
     * No duplicate-id check. byId and the config would only ever match the first module with an
     * id.
     */
    public static <T extends Module> T register(T module) {
        MODULES.add(module);
        return module;
    }

    /**
     * Disables a module that threw, so a bug in an optional feature never breaks the per tick work
     * of every other module.
     */
    public static void report(Module module, Throwable t) {
        // add returns false for an id already seen, so each module logs once per run. It is still
        // switched off every time.
        if (REPORTED.add(module.id)) {
            System.err.println("[WelmeBex Utilities] " + module.name + " failed and was switched off: " + t);
            t.printStackTrace();
        }
        // Skips onDisable on a module that just failed, and schedules no save.
        module.restoreEnabled(false);
    }

    public static List<Module> all() {
        // A read-only view, not a copy. Registering while a caller iterates it fails that
        // iteration.
        return Collections.unmodifiableList(MODULES);
    }

    public static Module byId(String id) {
        for (Module m : MODULES) if (m.id.equals(id)) return m;
        return null;
    }

    /** Per tick driver: toggle keys fire here, then enabled modules tick, then always-on work. */
    public static void tick(Minecraft mc) {
        for (Module m : MODULES) {
            try {
                // For holdKey modules the key is left untouched here, so the module can read it
                // itself.
                if (m.key != null && !m.holdKey) {
                    while (m.key.consumeClick()) {
                        // Presses made while a screen is open are consumed and dropped.
                        if (mc.gui.screen() == null) m.toggle();
                    }
                }
                // If tick throws, always is skipped for this module on that tick.
                if (m.isEnabled()) m.tick(mc);
                m.always(mc);
            } catch (RuntimeException | LinkageError e) {
                report(m, e);
            }
        }
    }
}
