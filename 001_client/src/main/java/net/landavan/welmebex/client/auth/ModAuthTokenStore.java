/*
 * Keeps one sign-in record in a pretty-printed JSON file: the token, Minecraft UUID, name, expiry
 * and auth method. It also holds an in-memory copy that the constructor loads once. validToken and
 * shouldRefresh read that copy through current(), while saveToken and clear replace the copy first
 * and then rewrite the file. Every public method is synchronized on the instance, so a read never
 * sees a half-replaced record. Read and write failures never throw; a failed load yields an empty
 * record, and a failed write leaves only memory updated.
 */
package net.landavan.welmebex.client.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Objects;
import java.util.Optional;

public class ModAuthTokenStore {
    /**
     * This is the only auth_method that shouldRefresh accepts; any other value counts as needing a
     * refresh, including the empty string the four-argument saveToken stores.
     */
    public static final String SESSION_METHOD = "minecraft_session";
    public static final String VERIFY_MESSAGE = "WelmeBex is still signing you in with your Minecraft account. Try again in a few seconds.";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private final Path path;
    /**
     * This is never null after construction, because load() returns a fresh record on every
     * failure; current() still reloads it if it is ever null.
     */
    private AuthData cached;

    public ModAuthTokenStore(Path path) {
        this.path = Objects.requireNonNull(path, "path");
        this.cached = load();
    }

    public synchronized Optional<String> validToken() {
        AuthData data = current();
        if (data.token == null || data.token.isBlank()) {
            return Optional.empty();
        }

        Instant expiresAt = parseInstant(data.expires_at);
        // The expiry must be an ISO-8601 instant that Instant.parse accepts, ending in Z; a token
        // whose expiry equals now already counts as expired because isBefore is strict.
        if (expiresAt == null || !Instant.now().isBefore(expiresAt)) {
            return Optional.empty();
        }
        // The token is trimmed again here because a hand-edited file can hold surrounding spaces
        // that saveToken never saw.
        return Optional.of(data.token.trim());
    }

    /**
     * True when the stored token is missing, was not issued for a Minecraft
     * session, has no readable expiry or expires within the given time.
     */
    public synchronized boolean shouldRefresh(Duration minimumRemaining) {
        AuthData data = current();
        if (data.token == null || data.token.isBlank()) return true;

        if (!SESSION_METHOD.equals(data.auth_method)) {
            return true;
        }

        Instant expiresAt = parseInstant(data.expires_at);
        if (expiresAt == null) return true;
        // Suppose the token expires in 10 minutes: with 5 minutes required, expiry minus 5 is
        // still in the future, so the result is false; with 15 minutes required, it lies 5 minutes
        // in the past, so the result is true.
        return expiresAt.minus(minimumRemaining).isBefore(Instant.now());
    }

    public synchronized void saveToken(String token, String uuid, String name, String expiresAt) {
        saveToken(token, uuid, name, expiresAt, "");
    }

    public synchronized void saveToken(String token, String uuid, String name, String expiresAt, String authMethod) {
        AuthData data = new AuthData();
        // Every null argument becomes an empty string, so the file never holds JSON nulls and the
        // blank checks above behave the same for missing and empty values.
        data.auth_method = authMethod == null ? "" : authMethod.trim();
        data.token = token == null ? "" : token.trim();
        data.minecraft_uuid = uuid == null ? "" : uuid.trim();
        data.minecraft_name = name == null ? "" : name.trim();
        data.expires_at = expiresAt == null ? "" : expiresAt.trim();
        // The cache is replaced before the write, so callers see the new token even when the disk
        // write fails.
        this.cached = data;
        write(data);
    }

    public synchronized void clear() {
        // clear() writes an empty record instead of deleting the file, so the next load finds a
        // blank token rather than a missing file.
        this.cached = new AuthData();
        write(this.cached);
    }

    private AuthData current() {
        if (this.cached == null) {
            this.cached = load();
        }
        return this.cached;
    }

    private AuthData load() {
        try {
            Files.createDirectories(this.path.getParent());
            if (!Files.exists(this.path)) {
                return new AuthData();
            }
            try (Reader reader = Files.newBufferedReader(this.path, StandardCharsets.UTF_8)) {
                AuthData data = GSON.fromJson(reader, AuthData.class);
                // Gson returns null for an empty file. Malformed JSON lands in the catch below, so
                // both cases read as "no token".
                return data == null ? new AuthData() : data;
            }
        } catch (Exception ignored) {
            return new AuthData();
        }
    }

    private void write(AuthData data) {
        try {
            Files.createDirectories(this.path.getParent());
            try (Writer writer = Files.newBufferedWriter(this.path, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception ignored) {
            // A failed write is ignored; the cached data stays in memory.
        }
    }

    /**
     * A null result means a blank or unparseable expiry; both callers treat it as expired or due
     * for refresh.
     */
    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value.trim());
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * The field names are the JSON keys as they appear in the file. Their empty defaults stay in
     * place for keys the file lacks, but an explicit JSON null still sets a field to null, hence
     * the null checks above.
     */
    private static class AuthData {
        String token = "";
        String minecraft_uuid = "";
        String minecraft_name = "";
        String expires_at = "";
        String auth_method = "";
    }
}
