// Stand-in for the game's ConnectScreen: starting a connection to a server (the stand-in only prints it and remembers the server).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen {
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, TransferState transfer) {
        System.out.println("[game] connecting to " + address.host() + ":" + address.port() + " (" + data.name + ")");
        minecraft.connectingTo(data);
    }
}
