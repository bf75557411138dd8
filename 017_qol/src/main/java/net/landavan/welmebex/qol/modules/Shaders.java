package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.ModuleGroup;
import net.landavan.welmebex.qol.core.Setting;

/** The shader effects, switched by their own modules; this switches them
 *  all at once. Each child keeps its own enabled and its own settings. */
public final class Shaders extends ModuleGroup {
    public Shaders() {
        super("shaders", "Shaders", "Skybox, optimized rain, weather, motion blur and lighting. "
                        + "Every effect has its own switch and settings; this switch turns them all off and on.",
                Category.VISUAL, "SH");
        // The supplier runs each time the info is shown, so the count follows children toggled on
        // their own.
        add(new Setting.Info("effects_on", "Effects switched on",
                () -> ownOn() + " of " + children().size()));
        // The group starts enabled; each child's own switch and settings are left as they are.
        restoreEnabled(true); // shaders default on
    }
}
