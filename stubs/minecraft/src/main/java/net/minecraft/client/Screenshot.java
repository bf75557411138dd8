// Stand-in for the game's Screenshot: saves the frame as a picture.
package net.minecraft.client;

public class Screenshot {
}
