// Stand-in for the game's Std140Builder: writes shader uniform data in std140 layout.
package com.mojang.blaze3d.buffers;

import org.joml.Matrix4fc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    /**
     * Neither put method aligns here; the game's builder pads to 16 bytes first.
     */
    public Std140Builder putMat4f(Matrix4fc matrix) {
        matrix.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }
}
