// Stand-in for LWJGL 2's Keyboard: the key codes the mods name; there is no keyboard, so no key repeats.
package org.lwjgl.input;

public final class Keyboard {
    public static final int KEY_ESCAPE = 0x01;
    public static final int KEY_V = 0x2F;

    private Keyboard() {
    }

    public static void enableRepeatEvents(boolean enable) {
    }
}
