// Stand-in for the game's sprite transparency: whether a sprite has fully transparent and half transparent pixels.
package net.minecraft.client.renderer.texture;

public record Transparency(boolean hasTransparent, boolean hasTranslucent) {
}
