// Stand-in for the game's CameraRenderState: the camera of the frame being drawn.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos;
    public Quaternionf orientation = new Quaternionf();
    public Matrix4f projectionMatrix;
    public Matrix4f viewRotationMatrix;

    public FogData fogData = new FogData();
}
