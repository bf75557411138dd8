/*
 * Checks the timing rules for signing the session in again and the status line the session shows,
 * through SessionAuth's static helpers with fixed numbers, so no game or server is needed.
 */
package net.landavan.welmebex.legacy;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** When the session signs in again, and what its status says. */
class SessionRulesTest {
    @Test
    void signInWaitsOutTheGraceBacksOffByDoublingAndRenewsInTheLastWeek() {
        // The grace period ends 5,000 ms after the start: 14,999 is still inside it, 15,000 is
        // not. A time before the start never counts as elapsed.
        assertFalse(SessionAuth.graceElapsed(10_000L, 14_999L));
        assertTrue(SessionAuth.graceElapsed(10_000L, 15_000L));
        assertFalse(SessionAuth.graceElapsed(10_000L, 9_000L));
        // Retries start at 15 s and double each time, so attempt 5 waits 15,000 × 2⁴ = 240,000 ms.
        // Attempt 9 is capped at 300,000 ms.
        assertEquals(15_000L, SessionAuth.retryDelay(1));
        assertEquals(240_000L, SessionAuth.retryDelay(5));
        assertEquals(300_000L, SessionAuth.retryDelay(9));
        Instant now = Instant.now();
        // A token is renewed only within its last week: 8 days left is too early, 6 days is not.
        assertFalse(SessionAuth.shouldRefresh(now.plus(8, ChronoUnit.DAYS), now));
        assertTrue(SessionAuth.shouldRefresh(now.plus(6, ChronoUnit.DAYS), now));
    }

    @Test
    void theStatusNamesTheFirstThatHoldsOfVerifiedUnusableNativeLoginRunningAndRetrying() {
        // The first condition that holds picks the message, so verified wins even when the others
        // are also true.
        assertEquals("Minecraft session verified.", SessionAuth.statusFor(true, true, true, false, 1));
        assertEquals("A valid online Minecraft session is required.", SessionAuth.statusFor(false, true, true, false, 1));
        assertEquals("Waiting for Minecraft server login to finish.", SessionAuth.statusFor(false, true, true, true, 1));
        assertEquals("Verifying Minecraft session...", SessionAuth.statusFor(false, true, false, true, 1));
        // 1,001 is shown as 2s, so the wait is rounded up to whole seconds. With 0 left, the
        // status reads pending instead.
        assertEquals("Verification unavailable; retry in 2s.", SessionAuth.statusFor(false, false, false, true, 1_001));
        assertEquals("Minecraft verification is pending.", SessionAuth.statusFor(false, false, false, true, 0));
    }
}
