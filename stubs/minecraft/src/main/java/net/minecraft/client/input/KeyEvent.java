// Stand-in for the game's KeyEvent: a key press with its GLFW key code and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() {
        return key == 256;
    }

    public boolean isConfirmation() {
        return key == 257 || key == 335;
    }

    /** Ctrl+V (GLFW V is 86, control is modifier bit 2). */
    public boolean isPaste() {
        return key == 86 && (modifiers & 2) != 0;
    }

    public boolean isCycleFocus() {
        return key == 258;
    }
}
