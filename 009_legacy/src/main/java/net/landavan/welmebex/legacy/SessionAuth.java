/*
 * Verifies the active session against a remote API in the background and keeps the returned token,
 * and it also produces one-off login and confirmation codes for chat. Each tick call resets state
 * when the session object changes, waits out a grace period and retry backoff, then hands
 * authenticate to a single daemon worker. authenticate posts a challenge request, calls the Joiner
 * with the returned hash while holding LOGIN_GATE, then posts the completion and checks the reply.
 * Results come back through callbacks given to client.method_6635, which apply them only if
 * generation and the session are unchanged. Any native login counted by nativeLoginStarted and
 * nativeLoginFinished holds the whole flow off.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1442;
import net.minecraft.class_1600;
import net.minecraft.class_1980;
import net.minecraft.class_1984;
import net.minecraft.class_1986;
import net.minecraft.class_1989;
import net.minecraft.class_355;

public final class SessionAuth {
    /**
     * One worker runs every authentication in submission order, and because it is a daemon it does
     * not keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "welmebex-legacy-auth");
        thread.setDaemon(true);
        return thread;
    });
    private static final String BASE_URL = LegacyConfig.apiBase("https://rankings.example");
    /**
     * A token is refreshed once fewer than this many days remain before it expires (see
     * shouldRefresh).
     */
    private static final long TOKEN_REFRESH_DAYS = 7;
    /**
     * authenticate's join-and-complete section and the native login counter both lock on this. It
     * is public, so code outside this class can lock it too.
     */
    public static final Object LOGIN_GATE = new Object();
    /**
     * Written under LOGIN_GATE. It counts overlapping native logins, and authentication is blocked
     * while it is above zero.
     */
    private static volatile int nativeLoginsInProgress;

    /**
     * Last accepted token for observedSession. It is reset to null whenever the session object
     * changes.
     */
    private static volatile AuthToken current;
    /**
     * Set when a worker task is submitted and cleared in its finally block. tick and
     * createSessionCode start nothing while it is set.
     */
    private static volatile boolean running;
    /**
     * Bumped on every session change. Each task captures it, and its callbacks drop their outcome
     * if it has moved on.
     */
    private static volatile long generation;

    /**
     * Session seen by the last tick, compared by identity.
     */
    private static class_355 observedSession;
    /**
     * First tick time with this session, with 0 meaning unset. The 5 second grace period is
     * measured from it.
     */
    private static long sessionSince;
    /**
     * Earliest epoch millis for the next automatic attempt.
     */
    private static long nextAttempt;
    /**
     * Consecutive failures, capped at 6, fed to retryDelay.
     */
    private static int failedAttempts;

    private SessionAuth() {}

    public static void tick() {
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        // Identity check: a new session object discards the token and backoff, even for the same
        // account.
        if (session != observedSession) {
            observedSession = session;
            generation++;
            current = null;
            sessionSince = 0L;
            nextAttempt = 0L;
            failedAttempts = 0;
        }
        if (session == null) return;

        long now = System.currentTimeMillis();
        if (sessionSince == 0L) sessionSince = now;
        AuthToken existing = current;
        // Only an existing token can be due. An expiry of null also counts as due.
        boolean refreshDue = existing != null && shouldRefresh(existing.expiresAt, Instant.ofEpochMilli(now));
        // Nothing starts until the grace period is over and the backoff has passed. No task may be
        // running and no native login active, and either no valid token is held or the held one is
        // due. For example, a token 10 days from expiry is valid and not due, so this returns; at
        // 6 days left a new attempt starts.
        if (!graceElapsed(sessionSince, now) || now < nextAttempt || running
                || (validToken() != null && !refreshDue) || nativeLoginActive()) {
            return;
        }
        // Only a profile whose UUID is version 4 and a token that is non-empty and not "0" are
        // tried. Other sessions are skipped silently and get no backoff.
        if (session.method_6669() == null || session.method_6669().getId() == null
                || session.method_6669().getId().version() != 4
                || session.method_6668() == null || session.method_6668().isEmpty()
                || "0".equals(session.method_6668())) {
            return;
        }

        GameProfile profile = session.method_6669();
        String minecraftToken = session.method_6668();
        MinecraftSessionService service = client.method_6641();
        // Captured so the callbacks can tell whether the session changed while the worker ran.
        long attempt = generation;
        // The next slot is reserved up front, e.g. 15 s after the first attempt. A success
        // callback resets it to 0, while a failure callback pushes it further out.
        nextAttempt = now + retryDelay(failedAttempts + 1);
        running = true;
        WORKER.execute(() -> {
            try {
                AuthToken result = authenticate(
                        profile,
                        minecraftToken,
                        "token",
                        (gameProfile, accessToken, hash) -> service.joinServer(gameProfile, accessToken, hash),
                        (path, request) -> post(BASE_URL + path, request));
                // The token is stored only if the captured generation and session still match, so
                // a result from an old session is dropped.
                client.method_6635(() -> {
                    if (generation != attempt || client.method_5568() != session) return;
                    current = result;
                    failedAttempts = 0;
                    nextAttempt = 0L;
                });
            } catch (Exception error) {
                // A native login is not a failure. It retries after a flat 5 s instead of growing
                // the backoff.
                boolean nativeLogin = error instanceof NativeLoginInProgressException;
                client.method_6635(() -> {
                    if (generation != attempt || client.method_5568() != session) return;
                    if (nativeLogin) {
                        nextAttempt = System.currentTimeMillis() + 5_000L;
                    } else {
                        // The count caps at 6. With 6 failures the doubling reaches 480 s, which
                        // retryDelay clips to 300 s.
                        failedAttempts = Math.min(failedAttempts + 1, 6);
                        nextAttempt = System.currentTimeMillis() + retryDelay(failedAttempts);
                    }
                });
            } finally {
                running = false;
            }
        });
    }

    /**
     * Each start should be paired with one finish. Extra finishes never push the counter below
     * zero.
     */
    public static void nativeLoginStarted() { synchronized (LOGIN_GATE) { nativeLoginsInProgress++; } }
    public static void nativeLoginFinished() {
        synchronized (LOGIN_GATE) { if (nativeLoginsInProgress > 0) nativeLoginsInProgress--; }
    }

    public static void createWebLogin() { createSessionCode("web_login"); }
    public static void createReauth() { createSessionCode("reauth"); }

    /**
     * Runs a user-triggered authentication for one purpose and reports the outcome in chat. Unlike
     * tick, it skips the grace period, backoff and UUID version check, and a failure leaves
     * nextAttempt untouched.
     */
    private static void createSessionCode(String purpose) {
        class_1600 client = class_1600.method_2965();
        class_355 session = client.method_5568();
        if (session == null || session.method_6669() == null || session.method_6669().getId() == null
                || session.method_6668() == null || session.method_6668().isEmpty()
                || "0".equals(session.method_6668())) {
            say("Sign in with an online Minecraft account first.");
            return;
        }
        // Refuses instead of queueing while a task runs or a native login is active.
        if (running || nativeLoginActive()) {
            say("Minecraft session verification is already in progress. Try again shortly.");
            return;
        }
        long attempt = generation;
        GameProfile profile = session.method_6669();
        String minecraftToken = session.method_6668();
        MinecraftSessionService service = client.method_6641();
        running = true;
        WORKER.execute(() -> {
            try {
                AuthToken result = authenticate(profile, minecraftToken, purpose,
                        (gameProfile, accessToken, hash) -> service.joinServer(gameProfile, accessToken, hash),
                        (path, request) -> post(BASE_URL + path, request));
                client.method_6635(() -> {
                    if (generation != attempt || client.method_5568() != session) return;
                    // The token is kept with an empty code and URL, so the one-off code lives only
                    // in the message below.
                    current = new AuthToken(result.value, result.expiresAt, "", "");
                    failedAttempts = 0;
                    nextAttempt = 0L;
                    // reauth shows only the code. web_login also gets a clickable link to
                    // confirmUrl, which authenticate has already passed through validConfirmUrl.
                    if ("reauth".equals(purpose)) {
                        say("Minecraft confirmation code: " + result.code);
                        return;
                    }
                    class_1989 message = new class_1989("[WelmeBex] Enter login code "
                            + result.code + " on the confirmation page: ");
                    class_1989 link = new class_1989("[Open WelmeBex]");
                    link.method_7468(new class_1986()
                            .method_7486(class_1442.field_5497)
                            .method_7506(true)
                            .method_7487(new class_1980(class_1980.class_1981.field_8476, result.confirmUrl))
                            .method_7488(new class_1984(class_1984.class_1985.field_8488,
                                    new class_1989("Open the code-entry confirmation page"))));
                    message.method_7467(link);
                    if (client.field_10310 != null) client.field_10310.method_8428(message);
                });
            } catch (Exception error) {
                // Every exception, including a native login block, ends in one generic message and
                // no automatic retry.
                client.method_6635(() -> {
                    if (generation != attempt || client.method_5568() != session) return;
                    say("Could not create the account login. Check the connection and try again.");
                });
            } finally {
                running = false;
            }
        });
    }

    private static boolean nativeLoginActive() {
        return nativeLoginsInProgress > 0;
    }
    /**
     * Needs a set start, a clock not behind it and at least 5000 ms elapsed. For example,
     * since=1000 with now=5999 is false, and now=6000 is true.
     */
    static boolean graceElapsed(long since, long now) { return since > 0L && now >= since && now - since >= 5_000L; }
    /**
     * Doubles from 15 s: 1 failure gives 15 s, 2 gives 30 s, 3 gives 60 s, 4 gives 120 s, 5 gives
     * 240 s, and 6 or more gives 480 s, clipped to 300 s. Zero or negative counts give 15 s.
     */
    static long retryDelay(int failures) { return Math.min(300_000L, 15_000L << Math.max(0, Math.min(5, failures - 1))); }

    /**
     * A distinct subtype, so callers can tell a native login block from other IOExceptions.
     */
    static final class NativeLoginInProgressException extends IOException {
        NativeLoginInProgressException() { super("Minecraft server login in progress"); }
    }

    /**
     * Returns the token only while the observed session is still the active one and more than five
     * minutes remain. A token expiring 4 minutes from now gives null.
     */
    public static String validToken() {
        AuthToken token = current;
        return sameSession(observedSession, class_1600.method_2965().method_5568()) && token != null
                && Instant.now().plus(5, ChronoUnit.MINUTES).isBefore(token.expiresAt) ? token.value : null;
    }

    public static String status() {
        class_355 session = class_1600.method_2965().method_5568();
        boolean usable = session != null && session.method_6669() != null
                && session.method_6669().getId() != null
                && session.method_6669().getId().version() == 4
                && session.method_6668() != null && !session.method_6668().isEmpty()
                && !"0".equals(session.method_6668());
        // The remaining backoff is clamped at zero, so only a pending wait shows as positive.
        return statusFor(validToken() != null, running, nativeLoginActive(), usable,
                Math.max(0L, nextAttempt - System.currentTimeMillis()));
    }

    /**
     * The checks run in a fixed order: a valid token first, then an unusable session, native
     * login, running task and backoff. Seconds round up, so 1 ms left shows 1s and 1500 ms shows
     * 2s.
     */
    static String statusFor(boolean authenticated, boolean inProgress, boolean nativeLogin, boolean usable, long retryMs) {
        if (authenticated) return "Minecraft session verified.";
        if (!usable) return "A valid online Minecraft session is required.";
        if (nativeLogin) return "Waiting for Minecraft server login to finish.";
        if (inProgress) return "Verifying Minecraft session...";
        if (retryMs > 0) return "Verification unavailable; retry in " + ((retryMs + 999L) / 1_000L) + "s.";
        return "Minecraft verification is pending.";
    }

    /**
     * A null observed session never matches, even when active is also null.
     */
    static boolean sameSession(Object observed, Object active) { return observed != null && observed == active; }
    /**
     * Due when the expiry is less than TOKEN_REFRESH_DAYS away or either argument is null. 8 days
     * ahead is not due, exactly 7 is not due, and 6 is due.
     */
    static boolean shouldRefresh(Instant expiresAt, Instant now) {
        return expiresAt == null || now == null || expiresAt.minus(TOKEN_REFRESH_DAYS, ChronoUnit.DAYS).isBefore(now);
    }

    /**
     * Overload for the automatic "token" purpose.
     */
    static AuthToken authenticate(GameProfile profile, String accessToken, Joiner joiner, Transport transport) throws Exception {
        return authenticate(profile, accessToken, "token", joiner, transport);
    }

    static AuthToken authenticate(GameProfile profile, String accessToken, String purpose,
                                  Joiner joiner, Transport transport) throws Exception {
        if (profile == null || profile.getId() == null || profile.getName() == null || accessToken == null || accessToken.isEmpty()) throw new IOException("Missing session");
        if (!"token".equals(purpose) && !"link".equals(purpose) && !"web_login".equals(purpose) && !"reauth".equals(purpose)) throw new IOException("Unsupported authentication purpose");
        // Checked early to avoid network work, then checked again under the gate, since a native
        // login can begin during the challenge request.
        if (nativeLoginActive()) throw new NativeLoginInProgressException();
        JsonObject start = new JsonObject();
        start.addProperty("uuid", profile.getId().toString());
        start.addProperty("name", profile.getName());
        start.addProperty("purpose", purpose);
        JsonObject challenge = transport.post("/api/mod/auth/challenge", start);
        String challengeId = value(challenge, "challenge_id");
        String clientSecret = value(challenge, "client_secret");
        String hash = value(challenge, "server_hash");
        // Each field must be lowercase hex of 32, 64 or 40 characters. A missing field reads as
        // empty and fails here.
        if (!challengeId.matches("[a-f0-9]{32}") || !clientSecret.matches("[a-f0-9]{64}") || !hash.matches("[a-f0-9]{40}")) {
            throw new IOException("Invalid challenge");
        }
        JsonObject response;
        // Holding the gate keeps a native server login from starting between the join and the completion call.
        synchronized (LOGIN_GATE) {
            if (nativeLoginsInProgress > 0) throw new NativeLoginInProgressException();
            // The join with the server hash must return before completion is requested. An
            // exception from either step releases the lock and propagates.
            joiner.join(profile, accessToken, hash);
            JsonObject finish = new JsonObject();
            finish.addProperty("challenge_id", challengeId);
            finish.addProperty("client_secret", clientSecret);
            response = transport.post("/api/mod/auth/complete", finish);
        }
        String token = value(response, "token");
        String uuid = value(response, "minecraft_uuid");
        String method = value(response, "auth_method");
        // A missing or non-ISO expiry makes Instant.parse throw, and the callers treat that as a
        // failure.
        Instant expires = Instant.parse(value(response, "expires_at"));
        // The reply must hold a token starting with emt_, a UUID equal to the profile's, the
        // minecraft_session method and a future expiry. UUID.fromString throws on a malformed
        // value.
        if (!token.startsWith("emt_") || !profile.getId().equals(UUID.fromString(uuid))
                || !"minecraft_session".equals(method) || !expires.isAfter(Instant.now())) {
            throw new IOException("Invalid authentication response");
        }
        String code = value(response, "code");
        String confirmUrl = value(response, "confirm_url");
        // Non-token purposes also need a code like 0A1B-2C3D-4E5F-6789, the same purpose echoed
        // back and an accepted confirm URL. For "token", the code and URL may be empty.
        if (!"token".equals(purpose) && (!code.matches("[A-F0-9]{4}(?:-[A-F0-9]{4}){3}")
                || !purpose.equals(value(response, "purpose")) || !validConfirmUrl(confirmUrl))) {
            throw new IOException("Invalid account login response");
        }
        return new AuthToken(token, expires, code, confirmUrl);
    }

    /**
     * Accepts only the scheme and host of BASE_URL (https to the rankings host) on its port (for https without one,
     * the default port), with the exact path and no user info, query or fragment. Parse errors return false.
     */
    static boolean validConfirmUrl(String value) {
        try {
            URI uri = new URI(value);
            URI base = new URI(BASE_URL);
            return base.getScheme().equalsIgnoreCase(uri.getScheme()) && base.getHost().equalsIgnoreCase(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == base.getPort()
                    || base.getPort() == -1 && uri.getPort() == 443 && "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getFragment() == null && "/api/auth/link-login".equals(uri.getPath())
                    && uri.getRawQuery() == null;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Sends the body as UTF-8 JSON of fixed length and accepts only status 200. It throws as soon
     * as more than 65,536 characters have been read, then parses the reply as a JSON object.
     */
    private static JsonObject post(String url, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A redirect is not followed, so it fails the 200 check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "WelmeBexLegacy/0.1");
        connection.setDoOutput(true);
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            if (connection.getResponseCode() != 200) throw new IOException("Authentication unavailable");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder content = new StringBuilder();
                char[] buffer = new char[2048];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    content.append(buffer, 0, count);
                    if (content.length() > 65_536) throw new IOException("Authentication response too large");
                }
                // getAsJsonObject throws if the reply is valid JSON but not an object.
                return new JsonParser().parse(content.toString()).getAsJsonObject();
            }
        } finally {
            // Runs on every path, errors included.
            connection.disconnect();
        }
    }

    /**
     * Missing keys, JSON null, arrays and objects all read as an empty string, which the callers'
     * format checks then reject.
     */
    private static String value(JsonObject obj, String key) {
        return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : "";
    }

    private static void say(String message) {
        class_1600 client = class_1600.method_2965();
        if (client.field_10310 != null) client.field_10310.method_8428(new class_1989("[WelmeBex] " + message));
    }

    /**
     * Seams for authenticate. The callers pass service.joinServer and post with BASE_URL prefixed.
     */
    interface Joiner { void join(GameProfile profile, String accessToken, String hash) throws Exception; }
    interface Transport { JsonObject post(String path, JsonObject request) throws Exception; }

    /**
     * Holds the token and its expiry, plus, for non-token purposes, the code and confirm URL shown
     * to the user.
     */
    static final class AuthToken {
        final String value;
        final Instant expiresAt;
        final String code;
        final String confirmUrl;
        AuthToken(String value, Instant expiresAt, String code, String confirmUrl) {
            this.value = value;
            this.expiresAt = expiresAt;
            this.code = code;
            this.confirmUrl = confirmUrl;
        }
    }
}
