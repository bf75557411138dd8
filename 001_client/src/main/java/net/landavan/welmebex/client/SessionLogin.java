package net.landavan.welmebex.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.landavan.welmebex.client.auth.ModAuthTokenStore;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/**
 * Proves the Minecraft session to WelmeBex and stores the returned token: a challenge from
 * {@code /api/mod/auth/challenge}, a session-server join with its hash, then
 * {@code /api/mod/auth/complete}. Purposes other than "token" also return a login code and its
 * confirmation page.
 */
public final class SessionLogin {
    /** One daemon thread, so a pending sign-in never keeps the JVM alive. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Welmebex-Auth");
        thread.setDaemon(true);
        return thread;
    });
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private SessionLogin() {
    }

    /** On failure, error says why and code and confirmUrl are empty; on success error is empty. */
    public record Result(boolean success, String error, String code, String confirmUrl) {
        static Result failure(String error) {
            return new Result(false, error, "", "");
        }
    }

    public static CompletableFuture<Result> authenticate(String purpose) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return run(purpose);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return Result.failure("WelmeBex sign in was interrupted.");
            } catch (Exception e) {
                return Result.failure("WelmeBex sign in failed. Check the connection and try again.");
            }
        }, WORKER);
    }

    private static Result run(String purpose) throws Exception {
        User user = Minecraft.getInstance().getUser();
        String accessToken = user.getAccessToken();
        if (user.getProfileId() == null || user.getName() == null || accessToken == null || accessToken.isEmpty()
                || "0".equals(accessToken)) {
            return Result.failure("Sign in with an online Minecraft account first.");
        }
        JsonObject start = new JsonObject();
        start.addProperty("uuid", user.getProfileId().toString());
        start.addProperty("name", user.getName());
        start.addProperty("purpose", purpose);
        JsonObject challenge = post("/api/mod/auth/challenge", start);
        String challengeId = value(challenge, "challenge_id");
        String clientSecret = value(challenge, "client_secret");
        String hash = value(challenge, "server_hash");
        // 32, 64 and 40 lowercase hex characters; a missing field reads as "" and is rejected.
        if (!challengeId.matches("[a-f0-9]{32}") || !clientSecret.matches("[a-f0-9]{64}") || !hash.matches("[a-f0-9]{40}")) {
            throw new IOException("Invalid challenge");
        }
        Minecraft.getInstance().getMinecraftSessionService().joinServer(user.getProfileId(), accessToken, hash);
        JsonObject finish = new JsonObject();
        finish.addProperty("challenge_id", challengeId);
        finish.addProperty("client_secret", clientSecret);
        JsonObject response = post("/api/mod/auth/complete", finish);
        String token = value(response, "token");
        String uuid = value(response, "minecraft_uuid");
        String method = value(response, "auth_method");
        Instant expires = Instant.parse(value(response, "expires_at"));
        // The token must belong to this player and still be unexpired.
        if (!token.startsWith("emt_") || !user.getProfileId().equals(UUID.fromString(uuid))
                || !ModAuthTokenStore.SESSION_METHOD.equals(method) || !expires.isAfter(Instant.now())) {
            throw new IOException("Invalid authentication response");
        }
        String code = value(response, "code");
        String confirmUrl = value(response, "confirm_url");
        if (!"token".equals(purpose) && (!code.matches("[A-F0-9]{4}(?:-[A-F0-9]{4}){3}")
                || !purpose.equals(value(response, "purpose")) || !validConfirmUrl(confirmUrl))) {
            throw new IOException("Invalid account login response");
        }
        ModAuthTokenStore store = WelmebexClientMod.getAuthTokenStore();
        if (store != null) {
            store.saveToken(token, uuid, user.getName(), expires.toString(), ModAuthTokenStore.SESSION_METHOD);
        }
        return new Result(true, "", code, confirmUrl);
    }

    /**
     * The confirmation page must be on the WelmeBex host itself (scheme, host and port of
     * api_base_url), at /api/auth/link-login, with no user info, query or fragment.
     */
    static boolean validConfirmUrl(String value) {
        try {
            URI uri = new URI(value);
            URI base = new URI(AccountLinkClient.getApiUrl(""));
            return base.getScheme().equalsIgnoreCase(uri.getScheme()) && base.getHost().equalsIgnoreCase(uri.getHost())
                    && base.getPort() == uri.getPort() && uri.getUserInfo() == null && uri.getFragment() == null
                    && "/api/auth/link-login".equals(uri.getPath()) && uri.getRawQuery() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static JsonObject post(String path, JsonObject body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(AccountLinkClient.getApiUrl(path)))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .header("User-Agent", "WelmebexMod/1.0")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IOException("Authentication unavailable");
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** Missing keys, JSON null, objects and arrays all read as "". */
    private static String value(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }
}
