/*
 * Draws through LWJGL's fixed-function GL11 immediate mode. upload turns ARGB ints into an RGBA8
 * texture. begin, tint, quad and end bracket one GL_QUADS batch. begin saves the texture binding
 * and the alpha-test, blend and texture-enable flags in static fields, and end restores them.
 * Calls must therefore run begin, then any number of tint and quad calls, then end, and batches
 * cannot nest. baked passes keyed pixel generators to a TextureCache whose backend uploads through
 * upload and frees with glDeleteTextures. tick drives that cache's housekeeping.
 */
package net.landavan.welmebex.qol.ui;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;

/**
 * Immediate-mode textured quad rendering, plus a cache of baked pixel textures (icons, shapes)
 * keyed by parameters and size.
 */
final class Gfx {

    private static final TextureCache.Backend<Integer> BACKEND = new TextureCache.Backend<Integer>() {
        @Override
        public Integer create(int w, int h, int[] argb, boolean smoothScaling) {
            // The smoothScaling flag is ignored here: baked textures always get linear filtering
            // without mipmaps.
            return Gfx.upload(w, h, argb, false);
        }
        @Override
        public void release(Integer texture) {
            org.lwjgl.opengl.GL11.glDeleteTextures(texture);
        }
        @Override
        public boolean alive(Integer texture) {
            // Every texture is reported alive; none is ever treated as lost.
            return true;
        }
    };
    /**
     * Ages entries by System.nanoTime. The first limit can be overridden with the
     * welmebex.debug.shapes.max system property (default 384), and the other arguments are fixed.
     */
    private static final TextureCache<Integer> BAKED = new TextureCache<Integer>(BACKEND,
            new TextureCache.Clock() {
                @Override
                public long now() {
                    return System.nanoTime();
                }
            },
            Integer.getInteger("welmebex.debug.shapes.max", 384),
            4096, 100663296L, 402653184L, 2_000_000_000L);

    /**
     * State saved by begin for end. A second begin before end would overwrite it.
     */
    private static int previousTexture;
    private static boolean alphaWas;
    private static boolean blendWas;
    private static boolean textureWas;

    private Gfx() {
    }

    /** Uploads ARGB pixels ((0,0) top-left) as an RGBA8 texture and returns its GL name, restoring
     *  the previous binding. {@code mipmaps} turns on a generated mipmap chain with trilinear
     *  minification; otherwise the texture is filtered linearly. */
    static int upload(int w, int h, int[] argb, boolean mipmaps) {
        // Direct buffer of w*h*4 bytes; argb must hold at least w*h entries.
        ByteBuffer buffer = BufferUtils.createByteBuffer(w * h * 4);
        for (int i = 0; i < w * h; i++) {
            int p = argb[i];
            // ARGB to RGBA byte order, e.g. 0x80FF0000 becomes FF 00 00 80.
            buffer.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
        }
        // flip rewinds to position 0 so glTexImage2D reads from the first pixel.
        buffer.flip();
        // The caller's binding is restored at the end, so uploading mid-draw leaves the bound
        // texture unchanged.
        int previous = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
        int id = org.lwjgl.opengl.GL11.glGenTextures();
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, id);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER, org.lwjgl.opengl.GL11.GL_LINEAR);
        org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER, mipmaps
                        ? org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR : org.lwjgl.opengl.GL11.GL_LINEAR);
        if (mipmaps) {
            // Set before glTexImage2D so the mipmap chain is generated from this upload.
            org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL14.GL_GENERATE_MIPMAP, 1);
        }
        // Reset the unpack state around the upload and restore it afterwards.
        int rowLength = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH);
        int skipPixels = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS);
        int skipRows = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS);
        int alignment = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT);
        // Nonzero row length or skips left by other drawing code would make GL read this tightly
        // packed buffer with the wrong stride or offset. Alignment 4 matches the 4-byte pixels.
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH, 0);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS, 0);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS, 0);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, 4);
        org.lwjgl.opengl.GL11.glTexImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0,
                org.lwjgl.opengl.GL11.GL_RGBA8, w, h, 0,
                org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, buffer);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH, rowLength);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_SKIP_ROWS, skipRows);
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT, alignment);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, previous);
        return id;
    }

    /** Source pixels for a baked texture. */
    interface Pixels {
        int[] make();
    }

    /** The cached texture for {@code key}, baked through Shapes.whiteUnderTransparent when needed;
     *  0 if the cache returns none. */
    static int baked(long key, int w, int h, final Pixels pixels) {
        Integer id = BAKED.getOrBake(key, w, h, false, new TextureCache.Pixels() {
            @Override
            public int[] make() {
                // The white-under-transparent pass runs only when the cache actually bakes, not on
                // cache hits.
                return Shapes.whiteUnderTransparent(pixels.make());
            }
        });
        // 0 is GL's default texture, so binding it draws without the baked image.
        return id == null ? 0 : id.intValue();
    }

    /** Per-frame housekeeping of the bake cache. */
    static void tick() {
        BAKED.tick();
    }

    /** Saves the GL state, binds {@code texture} and starts a batch of blended textured quads. */
    static void begin(int texture) {
        previousTexture = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
        alphaWas = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_ALPHA_TEST);
        blendWas = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND);
        textureWas = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_TEXTURE_2D);
        org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_TEXTURE_2D);
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, texture);
        org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_BLEND);
        // Color blends by source alpha, while destination alpha accumulates as srcA +
        // dstA*(1-srcA).
        org.lwjgl.opengl.GL14.glBlendFuncSeparate(org.lwjgl.opengl.GL11.GL_SRC_ALPHA,
                org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA,
                org.lwjgl.opengl.GL11.GL_ONE,
                org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA);
        // With alpha testing off, faint anti-aliased edge pixels are blended instead of discarded.
        org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_ALPHA_TEST);
        // Between glBegin and glEnd only vertex, texcoord and color calls are valid, which is why
        // state is queried before this point.
        org.lwjgl.opengl.GL11.glBegin(org.lwjgl.opengl.GL11.GL_QUADS);
    }

    static void tint(int argb) {
        // Byte channels to floats, e.g. 0xFF336699 gives (0.2, 0.4, 0.6, 1.0).
        org.lwjgl.opengl.GL11.glColor4f(((argb >> 16) & 255) / 255.0F, ((argb >> 8) & 255) / 255.0F,
                (argb & 255) / 255.0F, ((argb >>> 24) & 255) / 255.0F);
    }

    static void quad(float x, float y, float w, float h, float u, float v, float uw, float vh, int texW, int texH) {
        // Pixel rectangle to normalized UVs: (384, 96, 96, 96) in a 2048x1024 atlas gives u 0.1875
        // to 0.234375 and v 0.09375 to 0.1875.
        float u0 = u / texW, v0 = v / texH, u1 = (u + uw) / texW, v1 = (v + vh) / texH;
        // Vertices run top-left, bottom-left, bottom-right, top-right, with y growing downward.
        org.lwjgl.opengl.GL11.glTexCoord2f(u0, v0);
        org.lwjgl.opengl.GL11.glVertex2f(x, y);
        org.lwjgl.opengl.GL11.glTexCoord2f(u0, v1);
        org.lwjgl.opengl.GL11.glVertex2f(x, y + h);
        org.lwjgl.opengl.GL11.glTexCoord2f(u1, v1);
        org.lwjgl.opengl.GL11.glVertex2f(x + w, y + h);
        org.lwjgl.opengl.GL11.glTexCoord2f(u1, v0);
        org.lwjgl.opengl.GL11.glVertex2f(x + w, y);
    }

    static void end() {
        org.lwjgl.opengl.GL11.glEnd();
        // Resets the tint to opaque white so later drawing is not colored by the last tint.
        org.lwjgl.opengl.GL11.glColor4f(1, 1, 1, 1);
        if (alphaWas) {
            org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_ALPHA_TEST);
        }
        if (!blendWas) {
            org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_BLEND);
        }
        if (!textureWas) {
            org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_TEXTURE_2D);
        }
        // Undoes begin's binding, as upload does for its own binding.
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, previousTexture);
    }
}
