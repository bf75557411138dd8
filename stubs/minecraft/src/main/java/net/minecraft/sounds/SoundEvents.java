// Stand-in for the game's SoundEvents: the vanilla sounds the mods play.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("entity.experience_orb.pickup"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("block.note_block.pling")));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(SoundEvent.createVariableRangeEvent(
            Identifier.withDefaultNamespace("ui.button.click")));

    private SoundEvents() {
    }
}
