// Stand-in for the game's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint = Component.empty();

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** The grey text shown while the box is empty. */
    public void setHint(Component hint) {
        this.hint = hint;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    /** Backspace (GLFW 259) deletes the last character. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only backspace is handled, always at the end; the game's box also has a cursor, forward
        // delete and selection.
        if (event.key() == 259 && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            return true;
        }
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, "[" + (value.isEmpty() ? hint.getString() : value) + "]", getX(), getY(), 0xFFFFFFFF, false);
    }
}
