// Stand-in for the game's NativeImage: an image in memory; read takes PNG bytes and keeps the size from the header (its pixels stay clear).
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class NativeImage implements AutoCloseable {
    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;

    private final int width;
    private final int height;
    /** ARGB, row by row. */
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] png) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(png);
        if (png.length < 24 || data.getLong(0) != PNG_SIGNATURE) {
            throw new IOException("Bad PNG Signature");
        }
        return new NativeImage(data.getInt(16), data.getInt(20), true);
    }

    public static NativeImage read(InputStream in) throws IOException {
        return read(in.readAllBytes());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    /** Takes the pixel with red and blue swapped, as the GPU stores it. */
    public void setPixelABGR(int x, int y, int abgr) {
        setPixel(x, y, (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
    }

    @Override
    public void close() {
    }
}
