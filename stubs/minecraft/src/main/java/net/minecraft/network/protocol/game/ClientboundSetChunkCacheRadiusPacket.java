// Stand-in for the game's chunk-radius packet: the server changes the view radius it sends.
package net.minecraft.network.protocol.game;

public record ClientboundSetChunkCacheRadiusPacket(int radius) {
}
