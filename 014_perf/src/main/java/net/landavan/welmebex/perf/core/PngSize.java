package net.landavan.welmebex.perf.core;

/** Lee las dimensiones de una PNG del encabezado, sin decodificarla. */
public final class PngSize {
    private static final byte[] SIGNATURE = {
        (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };

    private PngSize() {}

    /**
     * @return ancho<<32 | alto, o -1 si el encabezado no es reconocible
     */
    public static long read(byte[] head, int length) {
        if (length < 24) return -1;
        // The 8-byte PNG signature must match exactly, or the result is -1.
        for (int i = 0; i < SIGNATURE.length; i++) if (head[i] != SIGNATURE[i]) return -1;
        // bytes 8..11 largo del bloque, 12..15 tipo "IHDR", 16..19 ancho, 20..23 alto
        if (head[12] != 'I' || head[13] != 'H' || head[14] != 'D' || head[15] != 'R') return -1;
        long width  = ((head[16] & 0xFFL) << 24) | ((head[17] & 0xFFL) << 16)
                    | ((head[18] & 0xFFL) << 8)  |  (head[19] & 0xFFL);
        long height = ((head[20] & 0xFFL) << 24) | ((head[21] & 0xFFL) << 16)
                    | ((head[22] & 0xFFL) << 8)  |  (head[23] & 0xFFL);
        // Width goes in the high 32 bits. A 16x32 PNG gives 0x0000001000000020.
        return (width << 32) | height;
    }
}
