// Stand-in for LWJGL 2's GL13 (OpenGL 1.3): the one constant the mods read.
package org.lwjgl.opengl;

public final class GL13 {
    public static final int GL_ACTIVE_TEXTURE = 0x84E0;

    private GL13() {
    }
}
