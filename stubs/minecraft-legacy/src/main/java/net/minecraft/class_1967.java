// Stand-in for the 1.8.9 packet buffer (intermediary class_1967): the bytes written to it.
package net.minecraft;

import java.io.ByteArrayOutputStream;

public class class_1967 {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public class_1967 writeBytes(byte[] data) {
        bytes.write(data, 0, data.length);
        return this;
    }

    public byte[] array() {
        return bytes.toByteArray();
    }
}
