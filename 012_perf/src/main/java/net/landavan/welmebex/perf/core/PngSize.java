package net.landavan.welmebex.perf.core;

/**
 * Reads an image's dimensions from a PNG header without decoding it.
 * Pure logic, no Minecraft types.
 */
public final class PngSize {
    private PngSize() {}

    /**
     * Parse the PNG IHDR (big-endian width/height at fixed offsets) from the first
     * 24 bytes. Returns {@code (width << 32) | height}, or {@code -1} if the bytes
     * are not a PNG header.
     *
     * @param head the first 24 bytes of the file
     * @param len  how many bytes are valid in {@code head}
     */
    public static long read(byte[] head, int len) {
        // Needs the 8-byte signature, the 4-byte length, the 4-byte chunk type, and then width and
        // height, 24 bytes in total.
        if (head == null || len < 24) return -1L;
        int[] sig = {137, 80, 78, 71, 13, 10, 26, 10};
        for (int i = 0; i < sig.length; i++) if ((head[i] & 0xFF) != sig[i]) return -1L;
        if (head[12] != 'I' || head[13] != 'H' || head[14] != 'D' || head[15] != 'R') return -1L;
        // Masking with 0xFFL stops sign extension, so each dimension is read as unsigned 32-bit.
        long w = ((head[16] & 0xFFL) << 24) | ((head[17] & 0xFFL) << 16) | ((head[18] & 0xFFL) << 8) | (head[19] & 0xFFL);
        long h = ((head[20] & 0xFFL) << 24) | ((head[21] & 0xFFL) << 16) | ((head[22] & 0xFFL) << 8) | (head[23] & 0xFFL);
        // Callers unpack with r >>> 32 for width and r & 0xFFFFFFFFL for height.
        return (w << 32) | h;
    }
}
