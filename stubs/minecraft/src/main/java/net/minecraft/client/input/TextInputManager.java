// Stand-in for the game's TextInputManager: whether typed text goes to the open screen.
package net.minecraft.client.input;

public class TextInputManager {
    public void startTextInput() {
    }

    public void stopTextInput() {
    }
}
