/*
 * Registers six key mappings in one controls category and handles them at the end of every client
 * tick. The same tick also drives the friend presence watcher and shows pending tips. Each mapping
 * drains all of its queued presses. A screen opens only when no other screen is showing, so
 * presses made while a menu is open are dropped. The rematch key re-challenges the last duel
 * target instead of opening a screen. `init` must run before any tick because `tick` reads the
 * mapping fields it fills.
 */
package net.landavan.welmebex.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.landavan.welmebex.client.gui.ClanScreen;
import net.landavan.welmebex.client.gui.WelmebexConfigScreen;
import net.landavan.welmebex.client.gui.LookupScreen;
import net.landavan.welmebex.client.gui.MatchmakingScreen;
import net.landavan.welmebex.client.gui.SocialScreen;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Client hotkeys that open the mod's screens or send a rematch. */
public final class Hotkeys {

    /**
     * Null until `init` assigns them; `tick` dereferences all six without checks.
     */
    private static KeyMapping lookup;
    private static KeyMapping queue;
    private static KeyMapping friends;
    private static KeyMapping clan;
    private static KeyMapping rematch;
    private static KeyMapping settings;

    private Hotkeys() {
    }

    /** Registers the keybindings under a dedicated category. */
    public static void init() {
        // All six mappings share the "welmebex:main" category in the controls menu.
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("welmebex", "main"));
        // Lookup, queue and friends get fixed default key codes. Clan, rematch and settings start
        // unbound, using `InputConstants.UNKNOWN`, until the player binds them.
        lookup = register("lookup", 74, category);
        queue = register("queue", 89, category);
        friends = register("friends", 85, category);
        clan = register("clan", InputConstants.UNKNOWN.getValue(), category);
        rematch = register("rematch", InputConstants.UNKNOWN.getValue(), category);
        settings = register("settings", InputConstants.UNKNOWN.getValue(), category);
        // Hooked last, after every field is assigned, so the first tick never sees a null mapping.
        ClientTickEvents.END_CLIENT_TICK.register(Hotkeys::tick);
    }

    private static KeyMapping register(String name, int key, KeyMapping.Category category) {
        // Builds the translation key from the name, e.g. "lookup" becomes "key.welmebex.lookup".
        return KeyMappingHelper.registerKeyMapping(new KeyMapping("key.welmebex." + name, key, category));
    }

    private static void tick(Minecraft client) {
        // Runs on every tick, even while a screen is open, and is told only whether a player
        // exists.
        FriendPresenceWatcher.tick(client.player != null);
        // Short-circuit order matters: `takeTips` is not called at all while there is no player,
        // so tips wait until one is in the world.
        if (client.player != null && WelmebexClientMod.takeTips()) {
            Notifier.tips();
        }
        // Looping on `consumeClick` empties the press queue each tick, so extra presses never
        // carry over into later ticks.
        while (lookup.consumeClick()) {
            if (client.gui.screen() == null) {
                LookupScreen.open(targetName(client));
            }
        }
        while (queue.consumeClick()) {
            if (client.gui.screen() == null) {
                client.setScreenAndShow(new MatchmakingScreen(null));
            }
        }
        while (friends.consumeClick()) {
            if (client.gui.screen() == null) {
                client.setScreenAndShow(new SocialScreen(null, false));
            }
        }
        // Presses are drained even when there is no manager or last target, so they do nothing
        // then. A missing last kit falls back to "sword".
        while (rematch.consumeClick()) {
            MatchmakingManager matchmaking = WelmebexClientMod.getMatchmakingManager();
            if (client.gui.screen() == null && matchmaking != null && matchmaking.getLastDuelTarget() != null) {
                matchmaking.challenge(matchmaking.getLastDuelTarget(),
                        matchmaking.getLastDuelKit() == null ? "sword" : matchmaking.getLastDuelKit(), null);
            }
        }
        while (settings.consumeClick()) {
            if (client.gui.screen() == null) {
                client.setScreenAndShow(new WelmebexConfigScreen(null));
            }
        }
        while (clan.consumeClick()) { // opens the clan screen
            if (client.gui.screen() == null) {
                client.setScreenAndShow(new ClanScreen(null));
            }
        }
    }

    /** Player name under the crosshair, or {@code null}. */
    private static String targetName(Minecraft client) {
        // Returns null when the crosshair is on nothing, on a non-player entity, or on the local
        // player.
        Entity target = client.crosshairPickEntity;
        if (target instanceof Player player && player != client.player) {
            return player.getGameProfile().name();
        }
        return null;
    }
}
