// Stand-in for the game's MobEffect: a status effect kind.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    /**
     * Given here; the game derives it from its id.
     */
    private final String descriptionId;
    private final int color;

    public MobEffect(String descriptionId, int color) {
        this.descriptionId = descriptionId;
        this.color = color;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getDisplayName() {
        return Component.translatable(descriptionId);
    }

    public int getColor() {
        return color;
    }
}
