// Stand-in for the game's ScreenEffectRenderer: fire and other overlays in front of the camera.
package net.minecraft.client.renderer;

public class ScreenEffectRenderer {
}
