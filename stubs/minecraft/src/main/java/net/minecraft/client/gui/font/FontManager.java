// Stand-in for the game's FontManager; apply (resource reload) and updateOptions are client mixin targets.
package net.minecraft.client.gui.font;

public class FontManager {
    public void apply() {
    }

    public void updateOptions() {
    }
}
