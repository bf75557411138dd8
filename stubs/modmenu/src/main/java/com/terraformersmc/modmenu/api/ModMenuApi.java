// Stand-in for ModMenu's API: a mod's "modmenu" entrypoint, which hands the mod list its config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
