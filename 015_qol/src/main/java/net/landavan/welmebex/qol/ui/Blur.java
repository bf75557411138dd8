package net.landavan.welmebex.qol.ui;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Fullscreen blur for the menu overlays.
 *
 * <p>This captures the screen to a texture, repeatedly filters it down to a
 * sixteenth-size texture and re-stretches it over the screen. The
 * downscale-then-upstretch does the blurring by itself, using only fixed-function
 * GL 1.1 calls and textured quads.</p>
 */
final class Blur {

    /** Set once a GL call throws; blur is skipped from then on. */
    private static boolean broken;

    private static int full;
    private static int half;
    private static int eighth;
    private static int fullW;
    private static int fullH;

    private Blur() {}

    static boolean usable() {
        return !broken;
    }

    /** Allocate one linear-filtered RGB texture that can be copied into and sampled from. */
    private static int texture(int w, int h) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Clamping keeps edge taps from pulling colour in from the opposite edge.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // A null buffer only reserves storage. glCopyTexSubImage2D later fills it and needs the
        // texture at least as large as the copied area.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, w, h, 0,
                GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        return id;
    }

    private static void ensure(int w, int h) {
        // full is 0 only before the first allocation; a resized display reallocates all three
        // textures.
        if (full != 0 && w == fullW && h == fullH) return;

        if (full != 0) {
            GL11.glDeleteTextures(full);
            GL11.glDeleteTextures(half);
            GL11.glDeleteTextures(eighth);
        }
        full = texture(w, h);
        // A 1920x1080 display gives half 480x270 and eighth 120x67.
        half = texture(Math.max(1, w / 4), Math.max(1, h / 4));
        eighth = texture(Math.max(1, w / 16), Math.max(1, h / 16));
        fullW = w;
        fullH = h;
    }

    /** A unit quad drawn with the bound texture, the coordinates offset by (du, dv). */
    private static void quad(float du, float dv) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(du, dv);
        GL11.glVertex2f(0, 0);
        GL11.glTexCoord2f(1f + du, dv);
        GL11.glVertex2f(1, 0);
        GL11.glTexCoord2f(1f + du, 1f + dv);
        GL11.glVertex2f(1, 1);
        GL11.glTexCoord2f(du, 1f + dv);
        GL11.glVertex2f(0, 1);
        GL11.glEnd();
    }

    /** Draw four offset, blended copies of {@code source} into a {@code dstW} x {@code dstH} viewport. */
    private static void shrink(int source, int srcW, int srcH, int dstW, int dstH) {
        GL11.glViewport(0, 0, dstW, dstH);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, source);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        // One source texel, so the four taps cover a 2x2 neighbourhood around each point.
        float du = 1f / srcW, dv = 1f / srcH;
        float[][] taps = {{-du, -dv}, {du, -dv}, {-du, dv}, {du, dv}};
        for (int i = 0; i < taps.length; i++) {
            // Alphas 1, 1/2, 1/3 and 1/4 with over-blending leave each tap weighted 1/4. After the
            // second quad each tap weighs 1/2, and after the third each weighs 1/3.
            GL11.glColor4f(1f, 1f, 1f, 1f / (i + 1));
            quad(taps[i][0], taps[i][1]);
        }
        GL11.glDisable(GL11.GL_BLEND);
    }

    static void apply() {
        if (broken) return;
        int w = Display.getWidth(), h = Display.getHeight();
        // Below 16 pixels the smallest texture would be less than one pixel wide.
        if (w < 16 || h < 16) return;

        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_VIEWPORT_BIT
                | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT
                | GL11.GL_SCISSOR_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        // The unit quad then fills whatever viewport is set.
        GL11.glOrtho(0.0D, 1.0D, 0.0D, 1.0D, -1.0D, 1.0D);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();

        try {
            ensure(w, h);

            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glEnable(GL11.GL_TEXTURE_2D);

            // Capture the finished frame into `full`, then blur by repeated shrinking.
            GL11.glViewport(0, 0, w, h);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, full);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h);

            int hw = Math.max(1, w / 4), hh = Math.max(1, h / 4);
            // Each shrink draws into the lower-left corner of the framebuffer. The copy right
            // after it saves that image before the next draw overwrites it, and the final quad
            // covers that corner again.
            shrink(full, w, h, hw, hh);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, half);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, hw, hh);

            int ew = Math.max(1, w / 16), eh = Math.max(1, h / 16);
            shrink(half, hw, hh, ew, eh);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, eighth);
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, ew, eh);

            // Two more smoothing passes at the same size.
            for (int pass = 0; pass < 2; pass++) {
                shrink(eighth, ew, eh, ew, eh);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, eighth);
                GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, ew, eh);
            }

            // Draw the blurred texture over the whole screen (opaque).
            GL11.glViewport(0, 0, w, h);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glColor4f(1f, 1f, 1f, 1f);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, eighth);
            quad(0f, 0f);
        } catch (RuntimeException e) {
            // From here on apply returns at once and usable() reports false.
            broken = true;
            System.err.println("[WelmeBex Utilities] menu blur switched off: " + e);
        } finally {
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            // Matrix mode is not among the pushed attributes, so it is set back to MODELVIEW here.
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
        }
    }

}
