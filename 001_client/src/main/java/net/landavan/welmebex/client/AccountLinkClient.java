/*
 * Talks to the web API on behalf of the signed-in Minecraft player: it turns a session sign-in
 * into a clickable account link, keeps the stored auth token refreshed, and posts social actions
 * (friends, clans, presence, chat, polling) as JSON. Most social calls build their body through
 * socialBody, so it carries the stored token and game version. Every social call then goes through
 * postSocial, which signs in first when no token is stored and retries once with a fresh token
 * after a 401 or token-related 403. Sign-in attempts are shared through signInNow. The retry delay
 * field is shared by the background refresh and explicit sign-ins, so a successful sign-in also
 * resets the refresh backoff.
 */
package net.landavan.welmebex.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.landavan.welmebex.client.auth.ModAuthTokenStore;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

/**
 * Builds the WelmeBex sign-in link, makes the token and social API calls, and turns their replies
 * into LinkResult or SocialResult values.
 */
public final class AccountLinkClient {
    // Built from api_base_url so a config change takes effect without a restart.
    static String getApiUrl(String path) {
        // Falls back to a built-in base when the config is missing, its api_base_url is null, or
        // the config lookup throws. The path is appended verbatim, so callers pass it with a
        // leading slash, e.g. "/api/social/poll".
        String base = "https://ranked-tiers.example";
        try {
            if (WelmebexClientMod.getConfig() != null && WelmebexClientMod.getConfig().api_base_url != null) {
                base = WelmebexClientMod.getConfig().api_base_url;
            }
        } catch (Exception ignored) {}
        return base + path;
    }
    // Refresh whenever the token has 7 or fewer days left.
    private static final Duration AUTH_REFRESH_THRESHOLD = Duration.ofDays(7);
    /**
     * Set while a background refresh is in flight, so overlapping calls to
     * refreshAuthTokenIfNeeded return at once instead of starting a second one.
     */
    private static final AtomicBoolean AUTH_REFRESHING = new AtomicBoolean(false);
    // Throttle: don't re-hammer on every tick if refresh fails (e.g. site offline). Start at 30s
    // and back off exponentially on failure up to 120s, resetting on success.
    private static volatile long lastAuthRefreshAttemptMs = 0L;
    private static volatile long authRetryDelayMs = 30_000L;
    /**
     * Most recent signInNow future, kept so callers that arrive while it is still running get that
     * same future rather than a new request.
     */
    private static volatile CompletableFuture<String> signIn;

    // The HTTP client is created once and reused.
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private AccountLinkClient() {
    }

    /**
     * Asks the session login for a web-login code and confirmation URL. The result counts as
     * success only when both are non-blank, and any failure message from the login is passed
     * through unchanged.
     */
    public static CompletableFuture<LinkResult> createLink() {
        return SessionLogin.authenticate("web_login").thenApply(result -> {
            if (!result.success()) {
                return LinkResult.error(result.error());
            }
            if (result.code().isBlank() || result.confirmUrl().isBlank()) {
                return LinkResult.error("WelmeBex did not return a login link.");
            }
            return LinkResult.success(result.code(), result.confirmUrl());
        });
    }

    /**
     * Cheap to call often: it does nothing unless the store reports the token within the seven-day
     * threshold, and otherwise it starts at most one refresh per retry window.
     */
    public static void refreshAuthTokenIfNeeded() {
        ModAuthTokenStore authStore = WelmebexClientMod.getAuthTokenStore();
        if (authStore == null || !authStore.shouldRefresh(AUTH_REFRESH_THRESHOLD)) {
            return;
        }
        // Throttled, and only one refresh runs at a time.
        long now = System.currentTimeMillis();
        if (now - lastAuthRefreshAttemptMs < authRetryDelayMs || !AUTH_REFRESHING.compareAndSet(false, true)) {
            return;
        }
        // The window is measured from when an attempt starts, not when it ends.
        // lastAuthRefreshAttemptMs starts at 0, so the first due refresh fires immediately.
        lastAuthRefreshAttemptMs = now;
        SessionLogin.authenticate("token").whenComplete((result, error) -> {
            boolean ok = error == null && result != null && result.success();
            // With repeated failures the delay goes 30 s, 60 s, 120 s and then stays at 120 s. An
            // exception, a null result or an unsuccessful result all count as failure.
            authRetryDelayMs = ok ? 30_000L : Math.min(authRetryDelayMs * 2, 120_000L);
            AUTH_REFRESHING.set(false);
        });
    }

    // Signs into WelmeBex with the Minecraft account without showing a login link. Guarded so
    // concurrent callers share a single attempt. Completes with an empty string on success, or
    // a user facing error message on failure.
    public static synchronized CompletableFuture<String> signInNow() {
        // A finished future, successful or not, is never reused, so a later call always starts a
        // new token sign-in.
        CompletableFuture<String> existing = signIn;
        if (existing != null && !existing.isDone()) {
            return existing;
        }
        // handle maps every outcome, exceptions included, to a string, so the returned future
        // completes normally and callers test for an empty string instead of catching.
        CompletableFuture<String> next = SessionLogin.authenticate("token").handle((result, error) -> {
            if (error != null) {
                return "WelmeBex sign in failed: " + error.getMessage();
            }
            if (result == null) {
                return "WelmeBex sign in failed.";
            }
            if (!result.success()) {
                return result.error();
            }
            // A successful login alone is not enough: the store must now hold a valid token,
            // because postSocial and withFreshToken read the token from the store afterwards.
            ModAuthTokenStore authStore = WelmebexClientMod.getAuthTokenStore();
            if (authStore == null || authStore.validToken().isEmpty()) {
                return "WelmeBex did not return a sign in token. Try again.";
            }
            // A working sign-in also resets the background refresh backoff to its 30 second start.
            authRetryDelayMs = 30_000L;
            return "";
        });
        signIn = next;
        return next;
    }

    /**
     * The player field is sent only when non-blank, so actions without a target can pass null.
     */
    public static CompletableFuture<SocialResult> friendsAction(String action, String player) {
        JsonObject body = socialBody(action);
        if (player != null && !player.isBlank()) {
            body.addProperty("player", player);
        }
        return postSocial(getApiUrl("/api/social/friends"), body);
    }

    /**
     * Passes null role and duration, which the full overload then leaves out of the body.
     */
    public static CompletableFuture<SocialResult> clanAction(String action, String tag, String name, String player, String color, String query) {
        return clanAction(action, tag, name, player, color, query, null, null);
    }

    /**
     * Each optional field goes in only when non-blank. For example, tag "ABC" with every other
     * argument null sends just action, tag, the token if any, and mc_version.
     */
    public static CompletableFuture<SocialResult> clanAction(String action, String tag, String name, String player, String color, String query, String role, String duration) {
        JsonObject body = socialBody(action);
        if (tag != null && !tag.isBlank()) body.addProperty("tag", tag);
        if (name != null && !name.isBlank()) body.addProperty("name", name);
        if (player != null && !player.isBlank()) body.addProperty("player", player);
        if (color != null && !color.isBlank()) body.addProperty("color", color);
        if (query != null && !query.isBlank()) body.addProperty("query", query);
        if (role != null && !role.isBlank()) body.addProperty("role", role);
        if (duration != null && !duration.isBlank()) body.addProperty("duration", duration);
        return postSocial(getApiUrl("/api/social/clan"), body);
    }

    /**
     * The server field is the current multiplayer address, "Singleplayer" for an integrated world,
     * and absent otherwise, such as on the title screen.
     */
    public static CompletableFuture<SocialResult> presenceAction(String action) {
        JsonObject body = socialBody(action);
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            if (client.getCurrentServer() != null) {
                body.addProperty("server", client.getCurrentServer().ip);
            } else if (client.hasSingleplayerServer()) {
                body.addProperty("server", "Singleplayer");
            }
        }
        return postSocial(getApiUrl("/api/social/presence"), body);
    }

    /**
     * Player and message are added without the blank checks the friends and clan helpers apply.
     */
    public static CompletableFuture<SocialResult> privateMessage(String player, String message) {
        JsonObject body = socialBody("pm");
        body.addProperty("player", player);
        body.addProperty("message", message);
        return postSocial(getApiUrl("/api/social/chat"), body);
    }

    public static CompletableFuture<SocialResult> clanMessage(String message) {
        JsonObject body = socialBody("clan");
        body.addProperty("message", message);
        return postSocial(getApiUrl("/api/social/chat"), body);
    }

    /**
     * Uses the same server detection as presenceAction, sent to the chat endpoint under the poll
     * action.
     */
    public static CompletableFuture<SocialResult> pollMessages() {
        JsonObject body = socialBody("poll");
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            if (client.getCurrentServer() != null) {
                body.addProperty("server", client.getCurrentServer().ip);
            } else if (client.hasSingleplayerServer()) {
                body.addProperty("server", "Singleplayer");
            }
        }
        return postSocial(getApiUrl("/api/social/chat"), body);
    }

    /**
     * Combined social poll: one request carrying the current server and, when known, the
     * cached friends hash.
     */
    public static CompletableFuture<SocialResult> poll(String friendsHash) {
        // Built by hand rather than through socialBody, so the body has no action or mc_version,
        // only the token, server and friends hash when present.
        JsonObject body = new JsonObject();
        ModAuthTokenStore authStore = WelmebexClientMod.getAuthTokenStore();
        Optional<String> auth = authStore == null ? Optional.empty() : authStore.validToken();
        auth.ifPresent(t -> body.addProperty("auth_token", t));
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            if (client.getCurrentServer() != null) {
                body.addProperty("server", client.getCurrentServer().ip);
            } else if (client.hasSingleplayerServer()) {
                body.addProperty("server", "Singleplayer");
            }
        }
        // Only sent when we actually have a cached hash.
        if (friendsHash != null) {
            body.addProperty("friends_hash", friendsHash);
        }
        return postSocial(getApiUrl("/api/social/poll"), body);
    }

    /**
     * Leaves out auth_token when the store is missing or has no valid token, which makes
     * postSocial sign in before sending. mc_version becomes an empty string if the minecraft mod
     * container is not found.
     */
    private static JsonObject socialBody(String action) {
        JsonObject body = new JsonObject();
        body.addProperty("action", action);
        ModAuthTokenStore authStore = WelmebexClientMod.getAuthTokenStore();
        Optional<String> auth = authStore == null ? Optional.empty() : authStore.validToken();
        auth.ifPresent(value -> body.addProperty("auth_token", value));
        body.addProperty("mc_version", FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse(""));
        return body;
    }

    private static CompletableFuture<SocialResult> postSocial(String endpoint, JsonObject body) {
        // With no token at all, a sign-in happens first instead of sending a request that carries
        // no credentials.
        if (!body.has("auth_token")) {
            return withFreshToken(endpoint, body);
        }

        // Worked case: a 403 with error "Invalid token" lowercases to contain "token" and is
        // retried, while a 403 reading "Not a clan member" is returned as is. Send failures carry
        // status 0 and are never retried.
        return sendSocial(endpoint, body).thenCompose(result -> {
            // A 401, or a 403 whose error names the token, drops the stored token and retries
            // once after a fresh sign in.
            boolean retryable = result.status() == 401
                    || (result.status() == 403 && result.error().toLowerCase().contains("token"));
            if (!retryable) {
                return CompletableFuture.completedFuture(result);
            }

            ModAuthTokenStore authStore = WelmebexClientMod.getAuthTokenStore();
            // Clearing first means that if the new sign-in stores nothing, validToken comes back
            // empty and the rejected token is not sent again.
            if (authStore != null) authStore.clear();
            return withFreshToken(endpoint, body);
        });
    }

    /**
     * Retries at most once: it sends through sendSocial, not postSocial, so a second 401 goes back
     * to the caller instead of triggering another sign-in.
     */
    private static CompletableFuture<SocialResult> withFreshToken(String endpoint, JsonObject body) {
        return signInNow().thenCompose(error -> {
            ModAuthTokenStore authStore = WelmebexClientMod.getAuthTokenStore();
            Optional<String> token = authStore == null ? Optional.empty() : authStore.validToken();
            // Also covers sign-in reporting no error while the store still has no valid token;
            // that case gets the try-again message.
            if (!error.isEmpty() || token.isEmpty()) {
                return CompletableFuture.completedFuture(SocialResult.error(error.isEmpty()
                        ? "WelmeBex is still signing you in with your Minecraft account. Try again in a few seconds."
                        : error));
            }
            // The copy leaves the caller's body unchanged, and addProperty replaces any stale
            // auth_token already in it.
            JsonObject retry = body.deepCopy();
            retry.addProperty("auth_token", token.get());
            return sendSocial(endpoint, retry);
        });
    }

    /**
     * Requests time out after 10 seconds, on top of the shared client's 5 second connect timeout.
     * A failed send becomes an error result with status 0 instead of a failed future.
     */
    private static CompletableFuture<SocialResult> sendSocial(String endpoint, JsonObject body) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .header("User-Agent", "WelmebexMod/1.0")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> parseSocialResponse(response.statusCode(), response.body()))
                .exceptionally(error -> SocialResult.error("WelmeBex social request failed: " + error.getMessage()));
    }

    /**
     * A body that is not a JSON object still yields an error carrying the HTTP status, so a
     * plain-text 401 still triggers the token retry in postSocial. Any 2xx with a JSON object
     * becomes a success with status 200 and the raw body text for the caller to parse.
     */
    private static SocialResult parseSocialResponse(int status, String body) {
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception ignored) {
            return SocialResult.error("HTTP " + status + " / social endpoint not deployed").withStatus(status);
        }

        if (status < 200 || status >= 300) {
            String error = json.has("error") ? json.get("error").getAsString() : "WelmeBex rejected the social request.";
            return SocialResult.error(error).withStatus(status);
        }

        return SocialResult.success(body);
    }

    private static void handleAuthRefreshResponse(ModAuthTokenStore authStore, int status, String body) {
        if (status < 200 || status >= 300) {
            return;
        }

        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            String token = json.has("token") ? json.get("token").getAsString() : "";
            String uuid = json.has("minecraft_uuid") ? json.get("minecraft_uuid").getAsString() : "";
            String name = json.has("minecraft_name") ? json.get("minecraft_name").getAsString() : "";
            // The token is only stored together with its expiry.
            String expiresAt = json.has("expires_at") ? json.get("expires_at").getAsString() : "";
            if (!token.isBlank() && !expiresAt.isBlank()) {
                authStore.saveToken(token, uuid, name, expiresAt);
            }
        } catch (Exception ignored) {
        }
    }

    private static LinkResult parseResponse(int status, String body) {
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            return LinkResult.error("WelmeBex returned HTTP " + status + " with a non-JSON response. The endpoint may not be deployed yet.");
        }

        if (status != 200) {
            String error = json.has("error") ? json.get("error").getAsString() : "WelmeBex rejected the link request.";
            return LinkResult.error(error);
        }

        String confirmUrl = json.has("confirm_url") ? json.get("confirm_url").getAsString() : "";
        String code = json.has("code") ? json.get("code").getAsString() : "";
        if (confirmUrl.isBlank() || code.isBlank()) {
            return LinkResult.error("WelmeBex did not return a link URL.");
        }

        return LinkResult.success(code, confirmUrl);
    }

    /**
     * Failed results have empty code and URL; successful ones have an empty error string.
     */
    public record LinkResult(boolean success, String code, String confirmUrl, String error) {
        public static LinkResult success(String code, String confirmUrl) {
            return new LinkResult(true, code, confirmUrl, "");
        }

        public static LinkResult error(String error) {
            return new LinkResult(false, "", "", error);
        }

        /**
         * Error results render as red text. Success renders the code in grey, a clickable
         * underlined yellow link that opens confirmUrl, and the raw URL in dark grey.
         */
        public Component asText() {
            if (!success) {
                return Component.literal(error).withStyle(ChatFormatting.RED);
            }

            Component link = Component.literal("[Open Link]")
                    .setStyle(Style.EMPTY
                            .withColor(ChatFormatting.YELLOW)
                            .withUnderlined(true)
                            .withClickEvent(new ClickEvent.OpenUrl(URI.create(confirmUrl)))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Open WelmeBex account link").withStyle(ChatFormatting.GRAY))));

            return Component.empty()
                    .append(Component.literal("Code " + code + ": ").withStyle(ChatFormatting.GRAY))
                    .append(link)
                    .append(Component.literal(" " + confirmUrl).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * status holds the HTTP status for server error replies, 200 for every success, and 0 for
     * errors raised before any reply, such as a failed send.
     */
    public record SocialResult(boolean success, String body, String error, int status) {
        public static SocialResult success(String body) {
            return new SocialResult(true, body, "", 200);
        }

        public static SocialResult error(String error) {
            return new SocialResult(false, "", error, 0);
        }

        /**
         * Copies the record with a new status, so postSocial can see 401 or 403 on HTTP error
         * results.
         */
        SocialResult withStatus(int status) {
            return new SocialResult(success, body, error, status);
        }
    }
}
