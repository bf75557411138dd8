// Stand-in for Fabric API's Screens: the widget list of a screen, open for adding.
package net.fabricmc.fabric.api.client.screen.v1;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import java.util.List;

public final class Screens {
    @SuppressWarnings("unchecked")
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return (List<AbstractWidget>) (List<?>) screen.children();
    }
}
