/*
 * Makes blocking HTTP GET requests to a configured base URL and returns the body as a JSON object.
 * fetch, fetchHistory and fetchMatches each pick an endpoint and query parameter, then share
 * fetchEndpoint, which trims and URL-encodes the name, opens one connection per call and
 * disconnects it on every path. A non-200 status, an oversized body or a non-object response
 * surfaces as IOException, and a rejected name as IllegalArgumentException.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ProfileClient {
    private final String baseUrl;

    public ProfileClient(String baseUrl) {
        // Trailing slashes are stripped so that joining with "/api/" does not produce a double
        // slash.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    public JsonObject fetch(String player) throws IOException {
        return fetchEndpoint("profile", "q", player);
    }

    JsonObject fetchHistory(String player) throws IOException {
        // History and matches enforce the 1–16 character name pattern, while fetch only rejects
        // null or blank input, so the UUID strings sent by ProfileCache.refresh pass.
        if (player == null || !player.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IllegalArgumentException("Invalid player");
        }
        return fetchEndpoint("history", "q", player);
    }

    JsonObject fetchMatches(String player) throws IOException {
        if (player == null || !player.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IllegalArgumentException("Invalid player");
        }
        return fetchEndpoint("matches/recent", "name", player);
    }

    private JsonObject fetchEndpoint(String endpoint, String parameter, String player) throws IOException {
        if (player == null || player.trim().isEmpty()) {
            throw new IllegalArgumentException("player is required");
        }
        String query = URLEncoder.encode(player.trim(), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/" + endpoint + "?" + parameter + "=" + query).openConnection();
        // Redirects are not followed, so any 3xx response fails the status check. A connect or
        // read timeout throws an IOException subclass.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "WelmeBexLegacy/0.1");
        try {
            // getResponseCode sends the request and waits for the status line.
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("Profile request failed: HTTP " + status);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder content = new StringBuilder();
                char[] buffer = new char[4096];
                int length;
                while ((length = reader.read(buffer)) != -1) {
                    content.append(buffer, 0, length);
                    // The size is checked after each chunk, so the limit is counted in characters
                    // and can be passed by up to 4096 before the request is aborted.
                    if (content.length() > 1024 * 1024) {
                        throw new IOException("Profile response too large");
                    }
                }
                try {
                    // Syntax errors, and top-level arrays or primitives rejected by
                    // getAsJsonObject, are rewrapped so callers see a single IOException type.
                    return new JsonParser().parse(content.toString()).getAsJsonObject();
                } catch (RuntimeException ex) {
                    throw new IOException("Invalid profile response", ex);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
