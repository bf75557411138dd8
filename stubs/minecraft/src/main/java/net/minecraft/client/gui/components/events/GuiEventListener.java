// Stand-in for the game's GuiEventListener: something on a screen that takes clicks and keys.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean isMouseOver(double x, double y) {
        return false;
    }

    default boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        return false;
    }

    default boolean keyPressed(KeyEvent event) {
        return false;
    }

    default boolean charTyped(CharacterEvent event) {
        return false;
    }
}
