/*
 * Drives an in-world test client with key presses, clicks and ticks to check the mod's hotkeys,
 * pause-menu bar, notification cards, auto-kit and local-player lookups, and calls the kit
 * detector directly for its scoring rule. Each in-world test gets its game from
 * ClientGame.inWorld. Invites, queue counts, auto-kit results and stats lookups show up some ticks
 * after the action that starts them, so the tests wait for them with tickUntil rather than
 * asserting at once. Several tests end with escape, which closes the screen they opened.
 */
package net.landavan.welmebex.client;

import net.landavan.welmebex.client.model.PlayerStats;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static net.landavan.welmebex.client.ClientGame.KESTREL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Hotkeys, the pause menu's button bar, the notification cards, auto kit detection and the local player's UUID. */
class MenusTest {
    @Test
    void theLetterKeysOpenLookupQueueAndFriendsWhileNoScreenIsOpen() throws Exception {
        ClientGame game = ClientGame.inWorld();
        assertTrue(game.run("key j").screen().contains("[screen] WelmeBex Lookup"));
        // A press made while a screen is open is dropped.
        assertTrue(game.run("key y").screen().contains("[screen] WelmeBex Lookup"));
        // Escape first closes the lookup screen so the next letter reaches the hotkey; u opens
        // Friends and y then opens Matchmaking.
        assertTrue(game.run("key escape", "key u").screen().contains("[screen] Friends"));
        assertTrue(game.run("key escape", "key y").screen().contains("[screen] WelmeBex Matchmaking"));
        game.run("key escape");
    }

    @Test
    void thePauseMenuBarCountsTheQueueAndOpensTheQueueMenu() throws Exception {
        ClientGame game = ClientGame.inWorld();
        // MatchmakingTest.queueKestrel puts the player in the axe queue, and escape then opens the
        // game menu that carries the mod's button bar.
        MatchmakingTest.queueKestrel(game, "axe");
        game.run("key escape");
        // Screen lines read as x,y followed by the drawn text, so this waits for the count 1 drawn
        // at 26,25; the click at 12,12 lands on the bar and opens the queue menu.
        game.tickUntil(() -> game.screen().contains("[screen] 26,25 1"));
        assertTrue(game.run("click 12 12").screen().contains("[screen] WelmeBex Matchmaking"));
        // Escape from the queue menu returns to the game menu, not to the world, so one more
        // escape is needed to close it.
        assertTrue(game.run("key escape").screen().contains("[screen] Game Menu"));
        game.run("key escape");
    }

    @Test
    void aDuelInviteCardShowsOnTheHudAndIsAcceptedOnThePauseMenu() throws Exception {
        ClientGame game = ClientGame.inWorld();
        // Kestrel signs in on the backend and challenges the local player, named Player, to a pot
        // duel; the card lists his name and the gamemode in capitals.
        game.post("/api/matchmaking/challenge", "{\"target\":\"Player\",\"gamemode\":\"pot\",\"auth_token\":\""
                + game.signIn("Kestrel", KESTREL) + "\"}");
        game.tickUntil(() -> game.hud().stream().anyMatch(line -> line.endsWith(" Kestrel  POT")));
        // The card's ACCEPT button is on the pause menu; accepting makes the client connect to a
        // localhost server, and join completes that before the HUD is read.
        game.run("key escape").click("ACCEPT");
        game.tickUntil("[game] connecting to localhost:");
        List<String> hud = game.run("join").hud();
        assertTrue(hud.stream().anyMatch(line -> line.contains(" Duel accepted.")), hud.toString());
    }

    @Test
    void autoKitTakesTheKitTheInventoryShowsAndDropsItOnAMiss() throws Exception {
        ClientGame game = ClientGame.inWorld();
        // Eight end crystals and sixteen obsidian make the inventory read as a crystal kit, so
        // auto-kit records crystal and also sets it as the selected category.
        game.run("give end_crystal 8", "give obsidian 16");
        game.tickUntil(() -> "crystal".equals(WelmebexClientMod.getLastAutoKitCategory()));
        assertEquals("crystal", WelmebexClientMod.getSelectedCategory());

        // After join and three stone, detection finds no kit; the last auto-kit result drops to
        // null but the selected category stays crystal.
        game.run("join", "give stone 3");
        game.tickUntil(() -> WelmebexClientMod.getLastAutoKitCategory() == null);
        assertEquals("crystal", WelmebexClientMod.getSelectedCategory());
    }

    @Test
    void kitDetectionNeedsAClearLeadOverTheNextKit() {
        // Two splash potions, a netherite sword and an ender pearl give nethpot a clear lead.
        assertEquals("nethpot", KitDetector.detect(List.of("minecraft:splash_potion", "minecraft:splash_potion",
                "minecraft:netherite_sword", "minecraft:ender_pearl")).category());
        // Axe scores 4, sword 3: a lead of one is not enough, and a lone block is below the minimum.
        assertNull(KitDetector.detect(List.of("minecraft:diamond_axe", "minecraft:diamond_sword")).category());
        assertNull(KitDetector.detect(List.of("minecraft:stone")).category());
    }

    @Test
    void onceInAWorldLookupsNameTheLocalPlayerSoAClanMateIsSelfClan() throws Exception {
        ClientGame game = ClientGame.inWorld();
        // The local player's own stored token; with it the player creates clan PLY and invites
        // Kestrel, who accepts with his token, so both end up in one clan.
        String own = WelmebexClientMod.getAuthTokenStore().validToken().orElseThrow();
        String kestrel = game.signIn("Kestrel", KESTREL);
        game.post("/api/social/clan", "{\"action\":\"create\",\"tag\":\"PLY\",\"name\":\"Players\",\"auth_token\":\"" + own + "\"}");
        game.post("/api/social/clan", "{\"action\":\"invite\",\"player\":\"Kestrel\",\"auth_token\":\"" + own + "\"}");
        game.post("/api/social/clan", "{\"action\":\"accept\",\"tag\":\"PLY\",\"auth_token\":\"" + kestrel + "\"}");

        CompletableFuture<PlayerStats> found = new CompletableFuture<>();
        // The stats arrive through the cache manager's callback into the future; the relation is
        // self_clan because the lookup knows who the local player is once in a world.
        WelmebexClientMod.getCacheManager().requestStatsByName("Kestrel", found::complete);
        assertEquals("self_clan", found.get(10, TimeUnit.SECONDS).getRelation());
    }
}
