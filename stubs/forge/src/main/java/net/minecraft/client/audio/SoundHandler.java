// Stand-in for the 1.8.9 game's SoundHandler (the sound handler); the mods only test for its type.
package net.minecraft.client.audio;

public class SoundHandler {
}
