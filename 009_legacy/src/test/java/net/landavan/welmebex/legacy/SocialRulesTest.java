package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** How social commands become server requests, how the server's answers are shown, and what the client trusts. */
class SocialRulesTest {
    private static SocialCommandParser.Request parse(String command) {
        return SocialCommandParser.parse(command.split("\\s+"));
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void friendAndMessageCommandsBecomeRequestsOrAreRefusedWithTheirUsage() {
        assertEquals("{\"action\":\"list\"}", parse("/welmebex friends").body.toString());
        assertEquals("{\"action\":\"deny\",\"player\":\"Marlow_\"}", parse("/welmebex friend DENY Marlow_").body.toString());
        assertThrows(IllegalArgumentException.class, () -> parse("/welmebex friend list all"));
        SocialCommandParser.Request message = parse("/welmebex msg Marlow_ see you there");
        assertEquals("chat", message.endpoint);
        assertEquals("see you there", message.body.get("message").getAsString());
        assertEquals("Message must be 1-256 characters.", assertThrows(IllegalArgumentException.class,
                () -> parse("/welmebex msg Marlow_ " + "x".repeat(257))).getMessage());
    }

    @Test
    void clanCommandsBecomeTheServersActions() {
        assertEquals("{\"action\":\"set_role\",\"player\":\"Marlow_\",\"role\":\"co_leader\"}",
                parse("/welmebex clan role Marlow_ CO_LEADER").body.toString());
        SocialCommandParser.Request allies = parse("/welmebex clan ally list");
        assertEquals("{\"action\":\"relations\"}", allies.body.toString());
        assertEquals("ally_list", allies.displayAction);
        assertEquals("Kestrel Squad Two", parse("/welmebex clan create KST Kestrel Squad Two").body.get("name").getAsString());
        assertEquals("{\"action\":\"info\"}", parse("/welmebex clan info").body.toString());
        assertEquals("{\"action\":\"enemy_add\",\"query\":\"VossPvP\",\"duration\":\"1d\"}",
                parse("/welmebex clan enemy ADD VossPvP 1d").body.toString());
        assertEquals("{\"action\":\"clan\",\"message\":\"push mid\"}", parse("/welmebex clan chat push mid").body.toString());
        assertThrows(IllegalArgumentException.class, () -> parse("/welmebex clan color 22c55e"));
        assertThrows(IllegalArgumentException.class, () -> parse("/welmebex clan status now"));
        assertEquals("Use /welmebex clan <action>", assertThrows(IllegalArgumentException.class, () -> parse("/welmebex clan")).getMessage());
    }

    @Test
    void answersAreShownByTheirActionCappedAndCleaned() {
        JsonObject relations = json("{\"relations\":[{\"relation_type\":\"ally\",\"target_type\":\"clan\",\"tag\":\"MRL\"},"
                + "{\"relation_type\":\"enemy\",\"target_type\":\"player\",\"name\":\"VossPvP\",\"expires_at\":\"2026-12-17T06:48:30Z\"},"
                + "{\"relation_type\":\"rival\",\"target_type\":\"clan\",\"tag\":\"X\"},{\"relation_type\":\"ally\",\"target_type\":\"clan\"}]}");
        assertEquals(List.of("Clan Relations: ally MRL (permanent)", "Clan Relations: enemy VossPvP (until 2026-12-17T06:48:30Z)"),
                SocialCommandResponse.format("relations", relations));
        assertEquals(List.of("No clan allies set."), SocialCommandResponse.format("ally_list", json("{\"relations\":[]}")));
        JsonObject roster = json("{\"clan\":{\"tag\":\"KST\",\"name\":\"Kestrel Squad\",\"member_count\":\"2\"},\"members\":["
                + "{\"name\":\"Marlow_\",\"role\":\"commander\",\"online\":true,\"server\":\"play.example.net\"},"
                + "{\"name\":\"Wren\",\"online\":\"true\"}]}");
        assertEquals(List.of("Marlow_ - online - play.example.net", "Wren - offline"), SocialCommandResponse.format("status", roster));
        assertEquals(List.of("Marlow_ - commander / unknown", "Wren - member / unknown"), SocialCommandResponse.format("members", roster));
        assertEquals(List.of("[KST] Kestrel Squad"), SocialCommandResponse.format("color", json("{\"clan\":{\"tag\":\"KST\","
                + "\"name\":\"Kestrel Squad\",\"member_count\":\"2\"}}")));
        assertEquals(List.of("Marlow_ - pending"), SocialCommandResponse.format("status", json("{\"friends\":[{\"name\":\"Marlow_\","
                + "\"status\":\"pending\"}]}")));
        assertEquals(List.of("No friends or requests."), SocialCommandResponse.format("list", json("{\"friends\":[1]}")));
        assertEquals(List.of("hello"), SocialCommandResponse.format("pm", json("{\"message\":\"\\u00a7chel\\u0007lo\"}")));
        assertEquals(List.of("Done."), SocialCommandResponse.format("leave", json("{\"success\":true}")));
        StringBuilder many = new StringBuilder("{\"friends\":[");
        for (int i = 0; i < 25; i++) {
            many.append(i == 0 ? "" : ",").append("{\"name\":\"P").append(i).append("\",\"status\":\"accepted\"}");
        }
        assertEquals(20, SocialCommandResponse.format("list", json(many + "]}")).size());
    }

    @Test
    void theClientTakesNoFriendListOrInviteListWithABadEntry() {
        assertTrue(SocialManager.validFriendSnapshot(JsonParser.parseString("[{\"uuid\":\"" + LegacyGame.MARLOW
                + "\",\"name\":\"Marlow_\",\"status\":\"pending\",\"direction\":\"incoming\"}]").getAsJsonArray()));
        assertFalse(SocialManager.validFriendSnapshot(JsonParser.parseString("[{\"uuid\":\"" + LegacyGame.MARLOW
                + "\",\"name\":\"Marlow_\",\"status\":\"pending\"}]").getAsJsonArray()));
        assertFalse(SocialManager.validFriendSnapshot(JsonParser.parseString("[{\"uuid\":\"nope\",\"name\":\"Marlow_\","
                + "\"status\":\"accepted\"}]").getAsJsonArray()));
        assertEquals("KST", ClanInvitations.parse(JsonParser.parseString("[{\"tag\":\"kst\",\"name\":\"Kestrel Squad\"}]")).get(0).tag);
        assertThrows(IllegalArgumentException.class, () -> ClanInvitations.parse(JsonParser.parseString(
                "[{\"tag\":\"KST\"},{\"tag\":\"kst\"}]")));
        assertThrows(IllegalArgumentException.class, () -> ClanInvitations.parse(JsonParser.parseString("[{\"tag\":\"K\"}]")));
    }
}
