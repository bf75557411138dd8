// Stand-in for the game's respawn packet: the player moves to another dimension.
package net.minecraft.network.protocol.game;

public record ClientboundRespawnPacket() {
}
