// Stand-in for the game's login packet: the server's view radius among the rest.
package net.minecraft.network.protocol.game;

public record ClientboundLoginPacket(int chunkRadius) {
}
