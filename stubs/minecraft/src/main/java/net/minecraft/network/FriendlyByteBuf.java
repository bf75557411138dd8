// Stand-in for the game's FriendlyByteBuf: bytes written to or read from a packet.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final byte[] readable;
    private int readIndex;

    public FriendlyByteBuf(byte[] readable) {
        this.readable = readable;
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        written.writeBytes(bytes);
        return this;
    }

    public int readableBytes() {
        return readable.length - readIndex;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        System.arraycopy(readable, readIndex, into, 0, into.length);
        readIndex += into.length;
        return this;
    }

    /** The bytes written so far. */
    public byte[] written() {
        return written.toByteArray();
    }
}
