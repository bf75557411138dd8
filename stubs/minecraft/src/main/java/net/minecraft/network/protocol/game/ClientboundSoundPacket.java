// Stand-in for the game's sound packet: the server plays a sound at a place in the world.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record ClientboundSoundPacket(Holder<SoundEvent> sound, double x, double y, double z) {
}
