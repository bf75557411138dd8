// Stand-in for the game's DebugRenderer: emits the world's debug shapes (gizmos) each frame.
package net.minecraft.client.renderer.debug;

public class DebugRenderer {
}
