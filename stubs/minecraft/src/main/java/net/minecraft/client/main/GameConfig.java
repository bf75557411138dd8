// Stand-in for the game's GameConfig: the start options; QuickPlayData names a world to open once loading is done.
package net.minecraft.client.main;

public class GameConfig {
    public record QuickPlayData(String world) {
        public boolean isEnabled() {
            return world != null;
        }
    }
}
