/*
 * Signs one legacy game in at the test server for the whole class, then checks the session token,
 * the link and confirm chat flows, and which confirmation page addresses are accepted.
 */
package net.landavan.welmebex.legacy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionAuthTest {
    private static LegacyGame game;

    @BeforeAll
    static void signIn() throws IOException {
        game = LegacyGame.signedIn();
    }

    @Test
    void theClientTickSignsTheSessionInAtTheServerTheSettingNames() {
        // A successful sign-in leaves a token beginning with emt_.
        assertTrue(SessionAuth.validToken().startsWith("emt_"));
        assertEquals(List.of("[chat] [WelmeBex] Minecraft session verified."), game.run("/welmebex auth").chat());
    }

    @Test
    void linkPrintsACodeAndTheServersConfirmationPageAndConfirmPrintsACode() {
        game.run("/welmebex link");
        // The login code is four groups of four uppercase hex characters joined by hyphens,
        // followed by a link to open.
        assertTrue(game.tickUntil("Enter login code").matches(
                "\\[chat] \\[WelmeBex] Enter login code [A-F0-9]{4}(-[A-F0-9]{4}){3} on the confirmation page: \\[Open WelmeBex]"));
        game.run("/welmebex confirm");
        assertTrue(game.tickUntil("confirmation code").matches(
                "\\[chat] \\[WelmeBex] Minecraft confirmation code: [A-F0-9]{4}(-[A-F0-9]{4}){3}"));
    }

    @Test
    void aConfirmationPageCountsOnlyOnTheSettingsSchemeHostAndPortWithTheExactPath() {
        // The backend's base URL gives the only scheme, host and port accepted.
        String base = game.backend.baseUrl();
        assertTrue(SessionAuth.validConfirmUrl(base + "/api/auth/link-login"));
        // Refused: another host, https instead of http, another port, a query string, a user part
        // before the host, and a shorter path.
        assertFalse(SessionAuth.validConfirmUrl("https://rankings.example/api/auth/link-login"));
        assertFalse(SessionAuth.validConfirmUrl(base.replace("http:", "https:") + "/api/auth/link-login"));
        assertFalse(SessionAuth.validConfirmUrl("http://127.0.0.1:1/api/auth/link-login"));
        assertFalse(SessionAuth.validConfirmUrl(base + "/api/auth/link-login?next=x"));
        assertFalse(SessionAuth.validConfirmUrl(base.replace("//", "//user@") + "/api/auth/link-login"));
        assertFalse(SessionAuth.validConfirmUrl(base + "/api/auth/link"));
    }
}
