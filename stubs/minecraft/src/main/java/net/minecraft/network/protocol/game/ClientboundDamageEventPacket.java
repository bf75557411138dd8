// Stand-in for the game's damage event packet: an entity was hurt, and by whom (-1: no entity).
package net.minecraft.network.protocol.game;

public record ClientboundDamageEventPacket(int entityId, int sourceCauseId) {
}
