// Stand-in for the game's ComponentContents: the own text of one chat component (without its children).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** This part's text as shown. */
    String text();
}
