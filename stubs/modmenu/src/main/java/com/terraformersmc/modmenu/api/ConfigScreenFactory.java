// Stand-in for ModMenu's ConfigScreenFactory: makes a mod's config screen over the given parent.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
