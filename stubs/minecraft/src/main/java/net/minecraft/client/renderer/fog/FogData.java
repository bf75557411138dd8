// Stand-in for the game's FogData: the fog of one frame.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public Vector4f color = new Vector4f();
}
