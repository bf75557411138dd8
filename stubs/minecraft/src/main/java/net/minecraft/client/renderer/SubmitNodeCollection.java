// Stand-in for the game's SubmitNodeCollection: the draw requests collected for one frame.
package net.minecraft.client.renderer;

public class SubmitNodeCollection {
}
