// Stand-in for the game's SoundManager: plays sounds (the stand-in plays none).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
