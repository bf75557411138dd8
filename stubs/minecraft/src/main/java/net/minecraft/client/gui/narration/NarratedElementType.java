// Stand-in for the game's NarratedElementType: the part of a widget that narration reads.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
