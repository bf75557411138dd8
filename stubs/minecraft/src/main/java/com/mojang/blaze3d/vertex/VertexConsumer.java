// Stand-in for the game's VertexConsumer: takes vertices for a render type.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setLight(int packedLight);
}
