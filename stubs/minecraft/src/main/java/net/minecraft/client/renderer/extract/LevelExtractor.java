// Stand-in for the game's LevelExtractor: picks the chunk sections to rebuild; allChanged throws the world's meshes away (the stand-in builds none).
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class LevelExtractor {
    private ClientLevel level;
    private int lastViewDistance;

    public void setLevel(ClientLevel level) {
        this.level = level;
        allChanged();
    }

    public void allChanged() {
        lastViewDistance = Minecraft.getInstance().options.getEffectiveRenderDistance();
    }

    /** Marks the sections in the box for a rebuild. */
    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
