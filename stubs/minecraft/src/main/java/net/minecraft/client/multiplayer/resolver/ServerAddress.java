// Stand-in for the game's ServerAddress: host and port parsed from an address string.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String address) {
        int colon = address.lastIndexOf(':');
        if (colon > 0) {
            try {
                return new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
                // Not a port: the whole text is the host.
            }
        }
        return new ServerAddress(address, 25565);
    }

    public static boolean isValidAddress(String address) {
        ServerAddress parsed = parseString(address);
        return !parsed.host().isEmpty() && parsed.port() > 0 && parsed.port() < 65536;
    }
}
