// Stand-in for the game's Lighting: the light directions used for entities in the world and in the UI.
package com.mojang.blaze3d.platform;

import net.minecraft.world.level.CardinalLighting;

public class Lighting {
    public void updateLevel(CardinalLighting.Type type) {
    }

    public enum Entry {
        LEVEL,
        ENTITY_IN_UI
    }
}
