// Stand-in for the game's ChatFormatting: the chat colours and styles the mods name.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(0x555555),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    RED(0xFF5555),
    YELLOW(0xFFFF55),
    GOLD(0xFFAA00),
    WHITE(0xFFFFFF),
    BOLD(-1),
    RESET(-1);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    /** The colour as 0xRRGGBB, or null for a style code. */
    public Integer getColor() {
        return color < 0 ? null : color;
    }
}
