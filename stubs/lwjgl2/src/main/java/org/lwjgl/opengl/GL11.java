// Stand-in for LWJGL 2's GL11 (OpenGL 1.1): there is no GL context, so drawing and matrix calls do nothing; the
// capabilities turned on and off are kept, so glIsEnabled answers as GL would.
package org.lwjgl.opengl;

import java.util.HashSet;
import java.util.Set;

public final class GL11 {
    public static final int GL_ONE = 1;
    public static final int GL_QUADS = 0x0007;
    public static final int GL_QUAD_STRIP = 0x0008;
    public static final int GL_SRC_ALPHA = 0x0302;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    public static final int GL_CULL_FACE = 0x0B44;
    public static final int GL_LIGHTING = 0x0B50;
    public static final int GL_BLEND = 0x0BE2;
    public static final int GL_SCISSOR_TEST = 0x0C11;
    public static final int GL_TEXTURE_2D = 0x0DE1;

    private static final Set<Integer> ENABLED = new HashSet<Integer>();

    private GL11() {
    }

    public static void glEnable(int cap) {
        ENABLED.add(cap);
    }

    public static void glDisable(int cap) {
        ENABLED.remove(cap);
    }

    public static boolean glIsEnabled(int cap) {
        return ENABLED.contains(cap);
    }

    /** No other state is kept: every value reads 0. */
    public static int glGetInteger(int pname) {
        return 0;
    }

    public static void glBlendFunc(int sfactor, int dfactor) {
    }

    public static void glDepthMask(boolean flag) {
    }

    public static void glScissor(int x, int y, int width, int height) {
    }

    public static void glPushMatrix() {
    }

    public static void glPopMatrix() {
    }

    public static void glBegin(int mode) {
    }

    public static void glEnd() {
    }

    public static void glColor4f(float red, float green, float blue, float alpha) {
    }

    public static void glVertex3f(float x, float y, float z) {
    }

    public static void glNormal3f(float nx, float ny, float nz) {
    }
}
