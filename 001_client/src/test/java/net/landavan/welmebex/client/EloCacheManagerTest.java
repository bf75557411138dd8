/*
 * Checks EloCacheManager's profile lookups against the server started by ClientGame. Each lookup
 * is turned into a value by fetch, which completes a future from the callback. The number of
 * profile requests the server printed is then counted with asked. Counting only works because
 * run() with no lines sets the mark, so earlier tests' requests are not counted.
 */
package net.landavan.welmebex.client;

import net.landavan.welmebex.client.model.PlayerStats;
import org.junit.jupiter.api.Test;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class EloCacheManagerTest {
    @Test
    void aFreshProfileComesFromTheCacheAndAFailedOneIsNotAskedForAgainWithinTheCooldown() throws Exception {
        // run() with no lines only moves the mark, so asked counts requests made from here on.
        ClientGame game = ClientGame.start().run();
        EloCacheManager cache = WelmebexClientMod.getCacheManager();
        UUID kestrel = UUID.fromString(ClientGame.KESTREL);
        UUID unknown = UUID.fromString("0f0e0d0c-0b0a-4908-8706-050403020100");
        // The same UUID as the one above except for its version digit; the test expects no request
        // at all for it.
        UUID notVersion4 = UUID.fromString("0f0e0d0c-0b0a-3908-8706-050403020100");

        assertEquals("Kestrel", fetch(cache, kestrel).getName());
        PlayerStats first = cache.getCached(kestrel);
        // assertSame demands the very instance from the cache, which shows the second fetch never
        // built a new one.
        assertSame(first, fetch(cache, kestrel));
        assertSame(first, cache.getStale(kestrel));
        assertNull(fetch(cache, unknown));
        // The second failed fetch must be answered without a new request; the count of 1 checked
        // below proves this.
        assertNull(fetch(cache, unknown));
        assertNull(fetch(cache, notVersion4));

        assertEquals(1, asked(game, kestrel));
        assertEquals(1, asked(game, unknown));
        assertEquals(0, asked(game, notVersion4));
        cache.clearCache();
        // After clearCache even the stale entry is gone.
        assertNull(cache.getStale(kestrel));
    }

    @Test
    void aCallerAskingWhileTheSameProfileIsBeingFetchedGetsTheAnswerToo() throws Exception {
        ClientGame.start();
        EloCacheManager cache = WelmebexClientMod.getCacheManager();
        UUID marlow = UUID.fromString("3be96f21-0876-4fd9-bc06-6870c284cfa0");
        // A background fetch, as the tab list starts one, then a lookup of the same player.
        cache.requestStats(marlow);
        CompletableFuture<PlayerStats> answer = new CompletableFuture<>();
        cache.requestStats(marlow, answer::complete);
        assertEquals("Marlow_", answer.get(10, TimeUnit.SECONDS).getName());
    }

    /**
     * Waits with no timeout, so a callback that never fires hangs the test.
     */
    private static PlayerStats fetch(EloCacheManager cache, UUID uuid) throws Exception {
        CompletableFuture<PlayerStats> answer = new CompletableFuture<>();
        cache.requestStats(uuid, answer::complete);
        return answer.get();
    }

    /**
     * Counts lines that start with the profile request for this UUID among those printed since the
     * last run.
     */
    private static long asked(ClientGame game, UUID uuid) {
        return game.printedSince().stream().filter(l -> l.startsWith("GET /api/profile?q=" + uuid)).count();
    }
}
