// Stand-in for the game's VertexConsumer: takes vertices for a render type.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setLight(int packedLight);

    /** A GUI vertex at x, y moved by the pose (the stand-in's GUI vertices go nowhere). */
    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        return this;
    }
}
