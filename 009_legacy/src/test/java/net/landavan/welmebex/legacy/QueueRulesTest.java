/*
 * Checks the rules under the queue, duel, event and kit features without starting a game, by
 * calling static helpers and small objects directly. The transport tests check that bad queue
 * joins, duel challenges, invite answers and server preferences are refused with a known message.
 * The later tests cover match address checks, the mode picker's limit of 24, rematch memory per
 * session, event joining, and picking a kit from inventory items.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules under the queue, duel, event and kit jobs. */
class QueueRulesTest {
    /** Nothing listens here: a request that got past the checks would fail to connect instead. */
    private final QueueTransport transport = new QueueTransport("http://127.0.0.1:1");

    @Test
    void requestsTheServerWouldRefuseFailBeforeAnyIsSent() {
        List<QueueSelection.Mode> many = new ArrayList<>();
        // Builds 25 distinct modes, one more than the 24 the mode picker allows.
        for (int i = 0; i < 25; i++) many.add(new QueueSelection.Mode("kit" + i, false));
        QueueSelection.Mode sword = new QueueSelection.Mode("sword", false);
        // Four joins that must be refused: an empty mode list, all 25 modes, the same mode twice,
        // and an empty token.
        for (Object[] request : new Object[][] {{List.of(), "t"}, {many.subList(0, 25), "t"}, {List.of(sword, sword), "t"}, {List.of(sword), ""}}) {
            @SuppressWarnings("unchecked") List<QueueSelection.Mode> modes = (List<QueueSelection.Mode>) request[0];
            IOException refused = assertThrows(IOException.class, () -> transport.join(modes, (String) request[1]));
            // The message prefix shows the refusal came from validation, not from the failed
            // connection to the silent address.
            assertTrue(refused.getMessage().startsWith("Invalid queue"), refused.getMessage());
        }
        // all is refused as a duel kit, and the next line refuses a player name containing a
        // space.
        assertEquals("Invalid duel challenge", assertThrows(IOException.class, () -> transport.challenge("Marlow_", "all", "t")).getMessage());
        assertEquals("Invalid duel challenge", assertThrows(IOException.class, () -> transport.challenge("no one", "sword", "t")).getMessage());
        // The invite id 12ab is refused before any request is sent.
        assertEquals("Invalid invite", assertThrows(IOException.class, () -> transport.respond("12ab", true, "t")).getMessage());
        // A double hyphen in the server id is refused. The next line refuses the mode never,
        // unlike normal and the unfavored mode the queue screen sets.
        assertEquals("Invalid server preference", assertThrows(IOException.class, () -> transport.setServerPreference("eu--central", "normal", "t")).getMessage());
        assertEquals("Invalid server preference", assertThrows(IOException.class, () -> transport.setServerPreference("eu-central", "never", "t")).getMessage());
        // The Mode constructor refuses a kit with capitals and punctuation, so callers lowercase
        // first, as modesForKits does.
        assertThrows(IllegalArgumentException.class, () -> new QueueSelection.Mode("Sword!", false));
    }

    @Test
    void aMatchIsConnectedOnlyWithAServerAddressAndUrlSafePayloadAndSignature() {
        // Host and port are accepted, including a bracketed IPv6 host. The payload and signature
        // may use URL-safe base64 characters such as _ and -.
        assertTrue(QueueManager.validMatch("localhost:25565", "eyJt_-", "a45s"));
        assertTrue(QueueManager.validMatch("[::1]:25565", "e", "s"));
        // Refused cases: an empty address, an address with a path, = padding in the payload, and a
        // 1,025-character signature.
        assertFalse(QueueManager.validMatch("", "e", "s"));
        assertFalse(QueueManager.validMatch("host/path", "e", "s"));
        assertFalse(QueueManager.validMatch("localhost", "eyJ=", "s"));
        assertFalse(QueueManager.validMatch("localhost", "e", "s".repeat(1025)));
    }

    @Test
    void theModePickerKeepsOneModeAndAtMost24() {
        QueueModeSelection selection = new QueueModeSelection();
        // Unranked is the only mode, so turning it off returns false and changes nothing.
        assertFalse(selection.setUnranked(false));
        assertTrue(selection.setRanked(true));
        // With both rankings on, each kit adds two modes, so 12 kits give 24.
        for (int i = 0; i < 12; i++) assertTrue(selection.toggleKit("kit" + i));
        // A 13th kit would make 26 modes, above 24, so the toggle is refused.
        assertFalse(selection.toggleKit("kit12"));
        assertEquals(24, selection.modes().size());
        // Dropping ranked halves the count to 12, which leaves room for KIT12. KIT12 is matched
        // case-insensitively, giving 13 modes.
        assertTrue(selection.setRanked(false));
        assertTrue(selection.toggleKit("KIT12"));
        // Turning ranked back on would need 26 modes, so it is refused.
        assertFalse(selection.setRanked(true));
        // Kit12 and kit12 collapse into one lowercase entry and bad kit is dropped. Since ranked
        // is off, only the unranked mode is returned.
        assertEquals(List.of(new QueueSelection.Mode("kit12", false)), selection.modesForKits(List.of("Kit12", "kit12", "bad kit")));
    }

    @Test
    void aRematchIsOfferedOnlyToTheSessionThatDuelled() {
        DuelRematch rematch = new DuelRematch();
        Object session = new Object();
        // The opponent's name and the gamemode are stored under the session object that played the
        // match.
        rematch.rememberMatch(session, JsonParser.parseString("{\"opponent\":{\"name\":\"Marlow_\"},\"gamemode\":\"axe\"}").getAsJsonObject());
        assertEquals("Marlow_", rematch.target(session));
        assertEquals("axe", rematch.kit(session));
        // Another session gets nothing, so a rematch only goes to the session that duelled.
        assertNull(rematch.target(new Object()));
        // A remember call with kit all does not replace the target stored from the match.
        rematch.remember(session, "Tindra", "all");
        assertEquals("Marlow_", rematch.target(session));
    }

    @Test
    void onlyALiveEventWithAServerAddressCanBeJoined() {
        // The seventh argument is the server address and the last is the status. Only the first
        // event is both live and has a host:port address.
        EventCatalog.Event live = new EventCatalog.Event("cup", "Cup", "", "", "", "", "localhost:25568", "", "", "live");
        EventCatalog.Event later = new EventCatalog.Event("later", "Later", "", "", "", "", "localhost:25568", "", "", "scheduled");
        EventCatalog.Event nowhere = new EventCatalog.Event("odd", "Odd", "", "", "", "", "host/path", "", "", "live");
        List<EventCatalog.Event> events = List.of(later, nowhere, live);
        // findJoinable returns the same instance, not a copy.
        assertSame(live, EventCatalog.findJoinable(events, "cup"));
        assertNull(EventCatalog.findJoinable(events, "later"));
        assertNull(EventCatalog.findJoinable(events, "odd"));
        // Ids are matched exactly, so cup! finds nothing.
        assertNull(EventCatalog.findJoinable(events, "cup!"));
        assertEquals("/eventjoin cup", LegacyEvents.joinCommand(live));
        // A scheduled event gets no join command.
        assertNull(LegacyEvents.joinCommand(later));
    }

    @Test
    void theInventoryPicksAKitOnlyByAClearLead() {
        // Two swords lead one helmet, so the kit is sword.
        assertEquals("sword", KitDetector.detect(List.of("minecraft:diamond_sword", "minecraft:diamond_sword", "minecraft:diamond_helmet")).category());
        // Three splash potions lead one pearl and one sword, so the kit is pot.
        assertEquals("pot", KitDetector.detect(List.of("minecraft:splash_potion", "minecraft:splash_potion", "minecraft:splash_potion",
                "minecraft:ender_pearl", "minecraft:diamond_sword")).category());
        // One item alone is no clear lead, so no kit is found.
        assertFalse(KitDetector.detect(List.of("minecraft:diamond_sword")).found());
        // Legacy ids are mapped by name and metadata: web becomes cobweb. golden_apple with 1
        // becomes the enchanted apple, and with 0 it stays a golden apple.
        assertEquals(List.of("minecraft:cobweb", "minecraft:enchanted_golden_apple", "minecraft:golden_apple"),
                List.of(AutoKitManager.normalizeLegacyItem("minecraft:web", 0), AutoKitManager.normalizeLegacyItem("minecraft:golden_apple", 1),
                        AutoKitManager.normalizeLegacyItem("minecraft:golden_apple", 0)));
    }
}
