// Stand-in for the game's PotionContents: the potion an item holds.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public record PotionContents(Holder<Potion> potion) {
    public boolean is(Holder<Potion> other) {
        return potion == other;
    }
}
