/*
 * Builds JSON request bodies for the queue, duel challenge, server-preference, free-for-all and
 * count endpoints, and sends each through one private request helper over HttpURLConnection. Each
 * public method checks its arguments first and throws IOException before any network call is made.
 * authBody supplies the shared auth_token and mc_version fields for the calls that need them.
 * request posts the body, or issues a GET when the body is null, and turns any non-2xx status into
 * a QueueException carrying the code. It then reads at most about 64K characters of the reply and
 * parses it as a JSON object; instances hold only the base URL.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class QueueTransport {
    private final String baseUrl;

    QueueTransport(String baseUrl) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    /**
     * Any IllegalArgumentException raised while building the one-element selection is rethrown as
     * IOException, so callers handle a single exception type.
     */
    JsonObject join(String gamemode, boolean ranked, String auth) throws IOException {
        try {
            return join(Collections.singletonList(new QueueSelection.Mode(gamemode, ranked)), auth);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid queue request", ex);
        }
    }

    JsonObject join(List<QueueSelection.Mode> selection, String auth) throws IOException {
        // Accepts 1 to 24 modes and a token of 1 to 4096 characters.
        if (selection == null || selection.isEmpty() || selection.size() > 24
            || auth == null || auth.isEmpty() || auth.length() > 4096) {
            throw new IOException("Invalid queue request");
        }
        Set<QueueSelection.Mode> seen = new HashSet<QueueSelection.Mode>();
        JsonArray modes = new JsonArray();
        for (QueueSelection.Mode mode : selection) {
            // seen.add returns false for a mode equal (by Mode's equals) to an earlier one, so
            // duplicate or null entries reject the whole request rather than being skipped.
            if (mode == null || !seen.add(mode)) throw new IOException("Invalid queue modes");
            JsonObject item = new JsonObject();
            item.addProperty("kit", mode.kit);
            item.addProperty("ranked", Boolean.valueOf(mode.ranked));
            modes.add(item);
        }
        JsonObject body = new JsonObject();
        // The first mode is also sent as the top-level gamemode and ranked pair, so list order
        // matters: [(a, true), (b, false)] sends gamemode a, ranked true, plus both entries in
        // modes.
        body.addProperty("gamemode", selection.get(0).kit);
        body.addProperty("ranked", Boolean.valueOf(selection.get(0).ranked));
        body.add("modes", modes);
        body.addProperty("auth_token", auth);
        body.addProperty("mc_version", "1.8.9");
        return request("POST", "/api/v2/queue/join", body);
    }

    JsonObject status(String ticketId) throws IOException {
        // Ticket ids must have 1 to 256 characters.
        if (ticketId == null || ticketId.isEmpty() || ticketId.length() > 256) {
            throw new IOException("Invalid ticket");
        }
        JsonObject body = new JsonObject();
        body.addProperty("ticket_id", ticketId);
        return request("POST", "/api/v2/queue/status", body);
    }

    void leave(String ticketId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("ticket_id", ticketId);
        request("POST", "/api/v2/queue/leave", body);
    }

    JsonObject challenge(String target, String gamemode, String auth) throws IOException {
        // Targets are 1 to 16 letters, digits or underscores; gamemodes are 1 to 24 lowercase
        // letters, digits, '_' or '-', and the literal "all" is refused.
        if (target == null || !target.matches("[A-Za-z0-9_]{1,16}") || gamemode == null
            || !gamemode.matches("[a-z0-9_-]{1,24}") || "all".equals(gamemode)) {
            throw new IOException("Invalid duel challenge");
        }
        JsonObject body = authBody(auth);
        body.addProperty("target", target);
        body.addProperty("gamemode", gamemode);
        return request("POST", "/api/matchmaking/challenge", body);
    }

    JsonObject respond(String inviteId, boolean accept, String auth) throws IOException {
        // Invite ids must be exactly 32 hexadecimal characters, in either case.
        if (inviteId == null || !inviteId.matches("[a-fA-F0-9]{32}")) {
            throw new IOException("Invalid invite");
        }
        JsonObject body = authBody(auth);
        body.addProperty("invite_id", inviteId);
        body.addProperty("accept", Boolean.valueOf(accept));
        return request("POST", "/api/matchmaking/challenge/respond", body);
    }

    JsonObject invitations(String auth) throws IOException {
        return request("POST", "/api/matchmaking/challenges", authBody(auth));
    }

    private JsonObject authBody(String auth) throws IOException {
        // Same token bounds as join: non-null and 1 to 4096 characters.
        if (auth == null || auth.isEmpty() || auth.length() > 4096) {
            throw new IOException("Invalid token");
        }
        JsonObject body = new JsonObject();
        body.addProperty("auth_token", auth);
        body.addProperty("mc_version", "1.8.9");
        return body;
    }

    JsonObject listServers(String auth) throws IOException {
        JsonObject body = authBody(auth); body.addProperty("action", "list");
        return request("POST", "/api/v2/queue/servers", body);
    }

    JsonObject setServerPreference(String serverId, String mode, String auth) throws IOException {
        // Server ids are lowercase alphanumeric groups joined by single hyphens, at most 128
        // characters: "eu-west-1" passes, while "-eu" and "eu--west" fail; mode must pass
        // ServerPreferences.validMode.
        if (serverId == null || !serverId.matches("[a-z0-9]+(?:-[a-z0-9]+)*")
                || serverId.length() > 128 || ServerPreferences.validMode(mode) == false) {
            throw new IOException("Invalid server preference");
        }
        JsonObject body = authBody(auth);
        body.addProperty("action", "set"); body.addProperty("server_id", serverId);
        body.addProperty("mode", mode);
        return request("POST", "/api/v2/queue/servers", body);
    }

    /**
     * Unlike the other calls, this body carries no auth token, only the kit and mc_version.
     */
    JsonObject joinFfa(String kit) throws IOException {
        if (kit == null || !kit.matches("[a-z0-9_-]{1,24}") || "all".equals(kit)) {
            throw new IOException("Invalid FFA kit");
        }
        JsonObject body = new JsonObject();
        body.addProperty("kit", kit);
        body.addProperty("mc_version", "1.8.9");
        return request("POST", "/api/v2/ffa/join", body);
    }

    JsonObject counts() throws IOException {
        // A null body makes request skip the output stream, so no Content-Type or length is set.
        return request("GET", "/api/v2/queue/counts", null);
    }

    private JsonObject request(String method, String path, JsonObject body) throws IOException {
        URL url = new URL(baseUrl + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply reaches the status check and fails as a
        // QueueException.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(7000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "WelmeBexLegacy/0.1");
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                // The body is encoded first so the fixed streaming length is the UTF-8 byte count,
                // not the character count.
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            // getResponseCode sends the request and blocks until the status line arrives or the
            // read timeout passes.
            int code = connection.getResponseCode();
            // Error replies are never read; callers get only the numeric status through
            // QueueException.
            if (code < 200 || code >= 300) throw new QueueException(code);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                char[] buffer = new char[2048];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    response.append(buffer, 0, read);
                    // The size check runs after each append, so reading stops once the text passes
                    // 65536 characters; the overshoot is under one 2048-character buffer.
                    if (response.length() > 65536) throw new IOException("Queue response too large");
                }
                try {
                    // Malformed JSON, or valid JSON that is not an object such as an array, throws
                    // a RuntimeException that is wrapped into IOException.
                    return new JsonParser().parse(response.toString()).getAsJsonObject();
                } catch (RuntimeException ex) {
                    throw new IOException("Invalid queue response", ex);
                }
            }
        } finally {
            // Runs on every path, including the size and status exceptions, so each connection is
            // released.
            connection.disconnect();
        }
    }

    /**
     * Keeps the HTTP status so callers can tell an HTTP rejection apart from a transport or parse
     * failure.
     */
    static final class QueueException extends IOException {
        final int status;
        QueueException(int status) {
            super("Queue request failed: HTTP " + status);
            this.status = status;
        }
    }
}
