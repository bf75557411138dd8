/*
 * Checks when the client's stored auth token is refreshed, replaced or refused. The first two
 * tests run the whole client through ClientGame and rely on its ticking to sign in again or
 * refresh on its own. The third builds a store on a fresh temporary file and calls shouldRefresh
 * and validToken directly. Each token is saved with an expiry that in(days) builds relative to
 * now.
 */
package net.landavan.welmebex.client;

import net.landavan.welmebex.client.auth.ModAuthTokenStore;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthTokenTest {
    /**
     * The owner UUID given to every token these tests save.
     */
    private static final String PLAYER = "5f3e2a10-7c4b-4d2e-9a61-0b8c3d4e5f60";
    /**
     * The threshold handed to shouldRefresh: a token counts as due once it has less than this
     * left.
     */
    private static final Duration WEEK = Duration.ofDays(7);

    @Test
    void aTokenTheServerNoLongerKnowsIsDroppedAndTheCallRepeatedAfterANewSignIn() throws Exception {
        ClientGame game = ClientGame.start();
        ModAuthTokenStore store = WelmebexClientMod.getAuthTokenStore();
        // The server never issued this token, so its first use must fail even though it has 30
        // days left.
        store.saveToken("emt_forgotten", PLAYER, "Player", in(30), ModAuthTokenStore.SESSION_METHOD);
        game.run("/welmebex friends list").tickUntil("No friends yet.");
        // The 401 line must appear among the lines printed since the command, which shows the
        // failed call really went out before the retry succeeded.
        assertTrue(game.printedSince().contains("POST /api/social/friends -> 401 Invalid or expired auth token. Sign in again."));
        assertNotEquals("emt_forgotten", store.validToken().orElseThrow());
    }

    @Test
    void aTokenWithLessThanAWeekLeftIsRenewedByTheRefresh() throws Exception {
        ClientGame game = ClientGame.start();
        ModAuthTokenStore store = WelmebexClientMod.getAuthTokenStore();
        // With two days left the token is already inside the one-week window, so shouldRefresh
        // stays true until the client replaces it.
        store.saveToken("emt_old", PLAYER, "Player", in(2), ModAuthTokenStore.SESSION_METHOD);
        // The client's tick runs the refresh.
        game.tickUntil(() -> !store.shouldRefresh(WEEK));
        assertFalse(store.shouldRefresh(WEEK));
        assertNotEquals("emt_old", store.validToken().orElseThrow());
    }

    @Test
    void onlyASessionTokenWithMoreThanAWeekLeftNeedsNoRefreshAndAnExpiredOneIsNotUsed() throws Exception {
        // A fresh temporary folder holds no token yet, so the check on the next line sees an empty
        // store.
        Path file = Files.createTempDirectory("auth").resolve("welmebex-auth.json");
        ModAuthTokenStore store = new ModAuthTokenStore(file);
        assertTrue(store.shouldRefresh(WEEK));
        store.saveToken("emt_a", PLAYER, "Player", in(30));
        assertTrue(store.shouldRefresh(WEEK), "a token without the session method is signed in again");
        store.saveToken("emt_a", PLAYER, "Player", in(30), ModAuthTokenStore.SESSION_METHOD);
        assertFalse(store.shouldRefresh(WEEK));
        // A second store reading the same file finds the token, which shows that saveToken writes
        // it to disk.
        assertEquals("emt_a", new ModAuthTokenStore(file).validToken().orElseThrow());
        store.saveToken("emt_a", PLAYER, "Player", in(3), ModAuthTokenStore.SESSION_METHOD);
        assertTrue(store.shouldRefresh(WEEK));
        // An expiry one day in the past makes validToken empty, even though the token is still
        // stored.
        store.saveToken("emt_a", PLAYER, "Player", in(-1), ModAuthTokenStore.SESSION_METHOD);
        assertTrue(store.validToken().isEmpty());
    }

    /**
     * Builds an ISO-8601 instant, e.g. in(30) is now plus 30 days and in(-1) is a moment one day
     * ago.
     */
    private static String in(int days) {
        return Instant.now().plus(Duration.ofDays(days)).toString();
    }
}
