// Stand-in for the game's TextInputManager: whether typed text goes to the open screen.
package net.minecraft.client.input;

public class TextInputManager {
    private boolean active;

    public void startTextInput() {
        active = true;
    }

    public void stopTextInput() {
        active = false;
    }
}
