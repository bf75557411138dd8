// Stand-in for the game's SoundEvents: the vanilla sounds the mods play.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("entity.experience_orb.pickup"));
    /**
     * None of these sounds is registered: the holders are direct, where the game's are registry
     * references.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("block.note_block.pling")));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("ui.button.click")));

    public static final SoundEvent BEACON_POWER_SELECT = SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("block.beacon.power_select"));
    public static final SoundEvent BEACON_DEACTIVATE = SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("block.beacon.deactivate"));
    public static final SoundEvent GLASS_BREAK = SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("block.glass.break"));
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("entity.lightning_bolt.thunder"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("block.note_block.bit")));
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("entity.generic.explode")));
}
