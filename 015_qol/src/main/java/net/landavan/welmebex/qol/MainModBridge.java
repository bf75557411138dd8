package net.landavan.welmebex.qol;

import net.landavan.welmebex.client.qol.QolFeatureRegistry;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.ui.ClickGuiScreen;

/**
 * Registers every module into the WelmeBex feature registry. Kept in its own class so a missing
 * registry surfaces as a {@link LinkageError} when this class is used, which QolClientMod catches
 * and then runs without the menu button.
 */
final class MainModBridge {

    private MainModBridge() {}

    /**
     * Must run after every module is registered, since only modules already in ModuleManager.all()
     * get a toggle. Each toggle forwards to its module, so both menus share one enabled state.
     */
    static void register() {
        for (Module m : ModuleManager.all()) {
            QolFeatureRegistry.register(new QolFeatureRegistry.QolFeatureToggle() {
                @Override public String id() { return m.id; }
                @Override public String label() { return m.name; }
                @Override public boolean isEnabled() { return m.isEnabled(); }
                @Override public void setEnabled(boolean value) { m.setEnabled(value); }
            });
        }
        QolFeatureRegistry.setMenuOpener(ClickGuiScreen::open);
    }
}
