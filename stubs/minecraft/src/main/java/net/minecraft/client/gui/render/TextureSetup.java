// Stand-in for the game's TextureSetup: the textures a GUI element samples.
package net.minecraft.client.gui.render;

public record TextureSetup() {
    private static final TextureSetup NONE = new TextureSetup();

    public static TextureSetup noTexture() {
        return NONE;
    }
}
