// Stand-in for the game's Hud: the in-game overlay's sprites.
package net.minecraft.client.gui;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

public final class Hud {
    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return Identifier.withDefaultNamespace("mob_effect/" + effect.value().getDescriptionId());
    }
}
