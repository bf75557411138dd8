// Stand-in for the game's SharedConstants: the game version and its network protocol.
package net.minecraft;

public final class SharedConstants {
    private static final Version VERSION = new Version(774);

    public static Version getCurrentVersion() {
        return VERSION;
    }

    public record Version(int protocolVersion) {
    }
}
