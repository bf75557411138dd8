// Stand-in for the game's NativeImage: a decoded image; read takes PNG bytes and keeps the size from the header.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeImage implements AutoCloseable {
    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;

    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static NativeImage read(byte[] png) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(png);
        if (png.length < 24 || data.getLong(0) != PNG_SIGNATURE) {
            throw new IOException("Bad PNG Signature");
        }
        return new NativeImage(data.getInt(16), data.getInt(20));
    }

    @Override
    public void close() {
    }
}
