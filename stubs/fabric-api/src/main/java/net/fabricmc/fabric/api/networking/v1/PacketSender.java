// Stand-in for Fabric API's PacketSender: sends packets to the server joined.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
