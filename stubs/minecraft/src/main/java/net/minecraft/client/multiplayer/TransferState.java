// Stand-in for the game's TransferState: what a server transfer carries over (never used by the mods).
package net.minecraft.client.multiplayer;

public class TransferState {
}
