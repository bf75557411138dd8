/*
 * Drives one signed-in LegacyGame through scripted host commands to check what the client adds
 * around other players: nametag badges, tab-list names, chat name links, enemy outlines, hit
 * combos, auras and the menu buttons. setUp runs once for the whole class and builds the shared
 * social state. Two players spawn, a friend request is sent and then accepted through the other
 * player's API call, a clan is created and an enemy relation is added, and ticks run until the
 * caches report all of it. Every test then reads from that same game, and tests that open a screen
 * send "key 1" before the next step.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.legacy.fx.AuraFx;
import net.landavan.welmebex.legacy.mixin.PlayerListHudMixin;
import net.landavan.welmebex.legacy.mixin.WorldOutlineMixin;
import net.minecraft.class_1600;
import net.minecraft.class_2346;
import net.minecraft.class_550;
import net.minecraft.class_864;
import net.minecraft.class_988;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the client adds to the world around other players: Marlow_ (a friend, sword L2) and Tindra (an enemy) stand
 * near Kestrel, who founded KST and shows his sword tiers. The tab-list and outline mixins change a value inside the
 * game's own method, so their handlers are run here as the host would run them.
 */
class WorldJobsTest {
    /**
     * The expected badge suffix with its formatting codes. The tab-list check expects it unchanged
     * after the friend's name, and the nametag check strips the codes first.
     */
    private static final String BADGE = " \u00a77[\u00a7f\ue003\u00a77 \u00a7f\ue00e \u00a7r\u00a7cLT2 \u00a7f\ue002 \u00a7r\u00a7cLT2\u00a77]";
    private static final UUID KESTREL = UUID.fromString(LegacyGame.KESTREL);
    private static final UUID MARLOW = UUID.fromString(LegacyGame.MARLOW);
    private static LegacyGame game;

    @BeforeAll
    static void setUp() throws Exception {
        game = LegacyGame.signedIn();
        // The category is set to sword before any profile is fetched, so the badges carry that
        // category's tiers.
        game.run("player Marlow_ " + LegacyGame.MARLOW + " 4", "player Tindra " + LegacyGame.TINDRA + " 6", "/elocategory sword");
        game.run("/welmebex friend add Marlow_").tickUntil("Friend request sent to Marlow_.");
        // The other side accepts by calling the friends API as that player, so the friendship
        // exists without any screen step.
        game.marlow("/api/social/friends", "{\"action\":\"accept\",\"player\":\"Kestrel\"}");
        game.run("/welmebex clan create KST Kestrel Squad").tickUntil("Clan [KST] created.");
        game.run("/welmebex clan enemy add Tindra 3h").tickUntil("Relation updated: Tindra");
        // The commands finish through later ticks, so this waits until all four caches agree: the
        // friend list, the own clan tag, the enemy relation and the friend's badge. A test that
        // ran sooner would see empty values.
        game.tickUntil(() -> SocialManager.friendNames().contains("Marlow_") && !SocialSummaryCache.tag(KESTREL).isEmpty()
                && "enemy_player".equals(SocialSummaryCache.relation(UUID.fromString(LegacyGame.TINDRA)))
                && !ProfileCache.badge(MARLOW, false).isEmpty());
    }

    @Test
    void aFriendsNametagCarriesTheStarAndTheTiersOfTheCategory() {
        // A first world dump and five ticks come before the dump whose lines are compared.
        game.run("world", "tick 5");
        // The nametag form is the star, a space and the badge with every two-character formatting
        // pair (section sign plus the next character) removed.
        String badge = "[world] \u2605 " + BADGE.replaceAll("\u00a7.", "");
        // The friend's name is followed by two badge lines, while the enemy's name has none.
        assertEquals(List.of("[world] Marlow_", badge, badge, "[world] Tindra"), game.run("world").lines("[world] "));
    }

    @Test
    void theTabListShowsTheClanTagTheFriendStarAndTheBadge() throws Exception {
        // The handler is private on the mixin, so it is fetched reflectively and called with the
        // same two arguments the injection would pass.
        Method handler = PlayerListHudMixin.class.getDeclaredMethod("welmebex$appendBadge", class_2346.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (class_2346 entry : class_1600.method_2965().method_2960().method_9656()) {
            // Each call starts with the entry's plain profile name as the return value. The
            // handler may replace it, and the value is read back afterwards.
            CallbackInfoReturnable<String> name = new CallbackInfoReturnable<>("method_9523", true, entry.method_9671().getName());
            // The anonymous subclass only supplies a receiver for the reflective call.
            handler.invoke(new PlayerListHudMixin() { }, entry, name);
            names.add(name.getReturnValue());
        }
        // The own name gets the clan tag, the friend gets the star and the badge, and the enemy's
        // name is left unchanged.
        assertEquals(List.of("\u00a76[KST] \u00a7rKestrel", "\u00a7a\u2605 \u00a7rMarlow_" + BADGE, "Tindra"), names);
    }

    @Test
    void aNameInChatLinksToItsLookup() {
        // The tick after following the link on the sender's name lets the lookup screen open.
        game.run("hear <Marlow_> gg Kestrel", "link Marlow_", "tick");
        assertEquals("[screen] LookupScreen", game.screen().get(0));
        game.run("key 1");
        // A word that is not a player name prints the host's no-link line instead of opening a
        // screen.
        assertEquals(List.of("[host] no link gg"), game.run("link gg").printedSince());
    }

    @Test
    void anEnemyGlowsInTheEnemyColourWhileTheOutlinePassDrawsIt() throws Exception {
        // The redirect takes the place of the dispatcher call in the outline pass. The dispatcher
        // below records which players reach it and the glow colour in effect at that moment.
        Method redirect = WorldOutlineMixin.class.getDeclaredMethod("welmebex$renderOutline", class_550.class, class_864.class, float.class);
        redirect.setAccessible(true);
        List<String> outlined = new ArrayList<>();
        class_550 dispatcher = new class_550() {
            @Override
            public boolean method_6914(class_864 entity, float delta) {
                // The colour is read during the call, so it is the value set around drawing, not
                // one read afterwards.
                outlined.add(((class_988) entity).method_8429().getName() + " " + Integer.toHexString(LegacyGlow.currentColor()));
                return true;
            }
        };
        for (class_988 player : class_1600.method_2965().field_3803.field_4544) {
            redirect.invoke(new WorldOutlineMixin() { }, dispatcher, player, 0.0F);
        }
        // Of all players in the world list, only the enemy reaches the dispatcher, with colour
        // ff2f2f.
        assertEquals(List.of("Tindra ff2f2f"), outlined);
    }

    @Test
    void hitsOnAPlayerCountUpACombo() {
        // Three attacks with 11 ticks after each; the HUD must then contain the count " 3x COMBO".
        for (int hit = 0; hit < 3; hit++) {
            game.run("attack Marlow_", "tick 11");
        }
        assertTrue(game.run("hud").lines("[hud] ").toString().contains(" 3x COMBO"), game.printedSince().toString());
    }

    @Test
    void highRatedPlayersNearbyCarryAnAura() {
        // Takes the second player in the world list and ticks until AuraFx lists an aura whose id
        // equals that player's method_8365 value.
        int marlow = class_1600.method_2965().field_3803.field_4544.get(1).method_8365();
        game.tickUntil(() -> {
            for (AuraFx.Aura aura : AuraFx.get().auras()) {
                if (aura.id == marlow) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    void theMenuButtonsCountOnlineFriendsAndOpenTheSocialScreens() {
        game.run("menu pause");
        // Waits until the pause menu's count of online friends is 1, which is the one accepted
        // friend.
        game.tickUntil(() -> LegacyMenuStats.friendsOnline() == 1);
        assertTrue(game.shows("F") && game.shows("C") && game.shows("S"), game.printedSince().toString());
        game.click("F");
        assertEquals("[screen] SocialScreen", game.screen().get(0));
        // Closes the social screen, switches to the multiplayer menu and clicks S there, which
        // opens the settings screen.
        game.run("key 1", "menu multiplayer").click("S");
        assertEquals("[screen] LegacySettingsScreen", game.screen().get(0));
        game.run("key 1", "key 1");
    }
}
