// Stand-in for the game's ClientInformation: the client settings sent to the server, among them the view distance.
package net.minecraft.server.level;

public record ClientInformation(int viewDistance) {
}
