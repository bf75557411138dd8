// Stand-in for the game's ClientPacketListener: handles the server's packets; what the client sends is printed.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.server.level.ClientInformation;

public class ClientPacketListener {
    public void handleLogin(ClientboundLoginPacket packet) {
        Minecraft.getInstance().options.setServerRenderDistance(packet.chunkRadius());
    }

    public void handleSetChunkCacheRadius(ClientboundSetChunkCacheRadiusPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.options.setServerRenderDistance(packet.radius());
        if (mc.level != null) {
            mc.level.getChunkSource().updateViewRadius(packet.radius());
        }
    }

    public void handleRespawn(ClientboundRespawnPacket packet) {
    }

    public void send(ClientInformation information) {
        System.out.println("[server] client information sent: view distance " + information.viewDistance());
    }
}
