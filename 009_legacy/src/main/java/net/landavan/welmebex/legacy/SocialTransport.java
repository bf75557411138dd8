/*
 * Sends one authenticated JSON POST to a fixed set of social endpoints and returns the parsed JSON
 * object. The caller's fields are copied, the auth fields are replaced, the body is sent, and the
 * response is read with a size cap and parsed. A non-2xx reply with a JSON body becomes a
 * SocialException that carries the status and a shortened error text. Any other failure is a plain
 * IOException.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class SocialTransport {
    private static final Set<String> ENDPOINTS = new HashSet<String>(Arrays.asList(
            "friends", "clan", "chat", "poll", "presence"));
    private final String baseUrl;

    SocialTransport(String baseUrl) { this.baseUrl = baseUrl.replaceAll("/+$", ""); }

    JsonObject post(String endpoint, JsonObject request, String token) throws IOException {
        // Unknown endpoints and a null or empty token are rejected before any connection is made.
        if (!ENDPOINTS.contains(endpoint) || token == null || token.isEmpty()) {
            throw new IOException("Invalid social request");
        }
        JsonObject data = new JsonObject();
        // `profile_proof` and any caller-supplied `auth_token` are left out, and the token
        // argument is added afterwards, so it is always the one sent.
        for (Map.Entry<String, JsonElement> e : request.entrySet()) {
            if (!"profile_proof".equals(e.getKey()) && !"auth_token".equals(e.getKey())) {
                data.add(e.getKey(), e.getValue());
            }
        }
        data.addProperty("auth_token", token);
        data.addProperty("mc_version", "1.8.9");
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/api/social/" + endpoint).openConnection();
        // With redirects off, a 3xx reply is not followed; it falls outside 2xx and is handled
        // like an error status.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("User-Agent", "WelmeBexLegacy/0.1");
        try {
            byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the exact byte count as Content-Length.
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
            int status = c.getResponseCode();
            // The error stream can be null, e.g. when an error reply has no body, and that case
            // becomes a plain IOException with the status.
            InputStream body = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream();
            if (body == null) throw new IOException("Social request failed: HTTP " + status);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
                char[] buffer = new char[2048];
                int count;
                StringBuilder content = new StringBuilder();
                while ((count = r.read(buffer)) != -1) {
                    content.append(buffer, 0, count);
                    // The limit is checked after each append of up to 2048 chars, so reading stops
                    // as soon as the text passes 65536 chars.
                    if (content.length() > 65536) throw new IOException("Social response too large");
                }
                JsonObject response;
                // Malformed JSON and JSON that is not an object both surface as IOException; an
                // error reply with a non-JSON body therefore never becomes a SocialException.
                try { response = new JsonParser().parse(content.toString()).getAsJsonObject(); }
                catch (RuntimeException ex) { throw new IOException("Invalid social response", ex); }
                if (status < 200 || status >= 300) throw new SocialException(status, safeError(response));
                return response;
            }
        } finally { c.disconnect(); }
    }

    /**
     * Only a primitive `error` field is used, passed through SocialManager.safeText with a limit
     * of 160; otherwise a generic message is used.
     */
    private static String safeError(JsonObject response) {
        if (response.has("error") && response.get("error").isJsonPrimitive()) {
            return SocialManager.safeText(response.get("error").getAsString(), 160);
        }
        return "Social request failed";
    }

    /**
     * An IOException subtype, so callers that catch IOException also catch it, while `status` lets
     * them tell HTTP errors apart.
     */
    static final class SocialException extends IOException {
        final int status;
        SocialException(int status, String message) { super(message); this.status = status; }
    }
}
