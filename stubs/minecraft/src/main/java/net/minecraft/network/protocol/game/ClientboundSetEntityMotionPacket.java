// Stand-in for the game's entity motion packet: the server sets an entity's velocity (knockback, for one).
package net.minecraft.network.protocol.game;

public record ClientboundSetEntityMotionPacket(int id) {
}
