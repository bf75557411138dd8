// Stand-in for the game's Potions: the potions the mods look for.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public final class Potions {
    public static final Holder<Potion> HEALING = Holder.direct(new Potion("healing"));
    public static final Holder<Potion> STRONG_HEALING = Holder.direct(new Potion("strong_healing"));
}
