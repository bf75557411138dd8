// Stand-in for the game's ClientPacketListener: the connection to a server, its player list and the packets the mods hook; what the client sends is printed.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.server.level.ClientInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class ClientPacketListener {
    private final List<PlayerInfo> onlinePlayers = new ArrayList<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return onlinePlayers;
    }

    public void sendChat(String message) {
        // Prints the message, where the game sends a chat packet to the server.
        System.out.println("[server] chat sent: " + message);
    }

    public void sendCommand(String command) {
        System.out.println("[server] command sent: /" + command);
    }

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

    /**
     * Empty here, where the game rebuilds its level and local player.
     */
    public void handleRespawn(ClientboundRespawnPacket packet) {
    }

    public void send(ClientInformation information) {
        System.out.println("[server] client information sent: view distance " + information.viewDistance());
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        for (PlayerInfo info : onlinePlayers) {
            if (info.getProfile().id().equals(id)) {
                return info;
            }
        }
        return null;
    }
}
