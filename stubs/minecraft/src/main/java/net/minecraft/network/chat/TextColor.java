// Stand-in for the game's TextColor: an RGB chat colour.
package net.minecraft.network.chat;

public final class TextColor {
    public static TextColor fromRgb(int rgb) {
        return new TextColor();
    }
}
