// Stand-in for the game's ViewArea: the chunk sections around the camera.
package net.minecraft.client.renderer;

public class ViewArea {
}
