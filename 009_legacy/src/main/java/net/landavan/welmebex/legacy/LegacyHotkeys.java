/*
 * Registers six key bindings and, on each client tick, drains their pending presses to open the
 * lookup, queue, social, clan or settings screens, or to start a rematch. register must run before
 * tick; until then tick returns at once. When cfg.takeTips() returns true while a player exists,
 * the config is saved and a tip message is sent to the player.
 */
package net.landavan.welmebex.legacy;

import net.legacyfabric.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1600;
import net.minecraft.class_1989;
import net.minecraft.class_327;
import net.minecraft.class_864;
import net.minecraft.class_988;

/**
 * The Tiers hotkeys: player lookup, queue, friends, clan, settings and rematch. All key
 * handling runs through polled key bindings.
 */
public final class LegacyHotkeys {
    private LegacyHotkeys() {}

    /**
     * Assigned only by register, and null until it runs.
     */
    private static class_327 lookup, queue, friends, clan, rematch, settings;

    /** Register the keys once, during client init. */
    public static void register() {
        String cat = "key.categories.welmebex";
        lookup = KeyBindingHelper.registerKeyBinding(new class_327("key.welmebex.lookup", 36, cat));   // J
        queue = KeyBindingHelper.registerKeyBinding(new class_327("key.welmebex.queue", 21, cat)); // Y
        friends = KeyBindingHelper.registerKeyBinding(new class_327("key.welmebex.friends", 22, cat)); // U
        clan = KeyBindingHelper.registerKeyBinding(new class_327("key.welmebex.clan", 0, cat));
        rematch = KeyBindingHelper.registerKeyBinding(new class_327("key.welmebex.rematch", 0, cat));
        settings = KeyBindingHelper.registerKeyBinding(new class_327("key.welmebex.settings", 0, cat));
    }

    /** Polled each client tick. */
    public static void tick() {
        if (lookup == null) return;
        class_1600 mc = class_1600.method_2965();
        if (mc.field_10310 != null) {
            LegacyConfig cfg = LegacyConfig.get();
            if (cfg.takeTips()) {
                cfg.save();
                mc.field_10310.method_8428(new class_1989(
                        "[WelmeBex] New: press J to look up the player you aim at, Y for the queue, "
                                + "U for friends. Names in chat are clickable. Keys can be changed in Controls."));
            }
        }
        // Each while loop drains every queued press. Presses that arrive while a screen is open or
        // no player exists are consumed and dropped, not deferred.
        while (lookup.method_841()) {
            if (canOpen(mc.field_3816 == null, mc.field_10310 != null)) {
                class_864 targeted = mc.field_7630;
                // Aiming at another class_988 passes its name; anything else, including the local
                // player, opens the lookup screen with an empty string.
                String name = targeted instanceof class_988 && targeted != mc.field_10310
                        ? ((class_988) targeted).method_8429().getName() : "";
                mc.method_2928(new LookupScreen(null, name));
            }
        }
        while (queue.method_841()) {
            if (canOpen(mc.field_3816 == null, mc.field_10310 != null)) mc.method_2928(new QueueScreen());
        }
        // Keys registered with code 0 start unbound.
        while (friends.method_841()) {
            if (canOpen(mc.field_3816 == null, mc.field_10310 != null)) mc.method_2928(new SocialScreen());
        }
        while (clan.method_841()) {
            if (canOpen(mc.field_3816 == null, mc.field_10310 != null)) mc.method_2928(new SocialScreen(true));
        }
        while (settings.method_841()) {
            if (canOpen(mc.field_3816 == null, mc.field_10310 != null)) mc.method_2928(new LegacySettingsScreen());
        }
        while (rematch.method_841()) {
            if (canOpen(mc.field_3816 == null, mc.field_10310 != null)) QueueManager.rematch();
        }
    }

    /**
     * Both conditions must hold: no screen open and a player present.
     */
    static boolean canOpen(boolean noGuiOpen, boolean playerPresent) {
        return noGuiOpen && playerPresent;
    }
}
