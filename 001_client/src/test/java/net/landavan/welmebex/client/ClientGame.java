package net.landavan.welmebex.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.impl.Launcher;
import net.landavan.welmebex.backend.Backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The main client as a test drives it, once per test class (each class runs in its own process): the server
 * stand-in on a free port, a fresh run folder whose welmebex.json points api_base_url at it, the launcher started,
 * and the host console for input. Every line the process prints is kept.
 */
final class ClientGame {
    static final String KESTREL = "446097cd-7828-484d-ba97-c9c53974d979";
    private static ClientGame game;

    final Backend backend;
    final Path configDir;
    private final Launcher launcher;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private int mark;

    private ClientGame() throws IOException {
        backend = Backend.start(0, null);
        Path runDir = Path.of(System.getProperty("fabric.runDir", "run"), Long.toString(ProcessHandle.current().pid()));
        System.setProperty("fabric.runDir", runDir.toString());
        configDir = runDir.resolve("config");
        Files.createDirectories(configDir);
        Files.writeString(configDir.resolve("welmebex.json"),
                "{\"config_version\": 7, \"api_base_url\": \"" + backend.baseUrl() + "\"}");
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                console.write(b);
                if (b == '\n') {
                    printed.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        launcher = Launcher.start();
    }

    static synchronized ClientGame start() throws IOException {
        if (game == null) {
            game = new ClientGame();
        }
        return game;
    }

    /** Hands the lines to the host console, as typed; what they print is read from here on. */
    ClientGame run(String... lines) {
        mark = printed.size();
        for (String line : lines) {
            if (!launcher.handle(line)) {
                fail("not understood: " + line);
            }
        }
        return this;
    }

    /** Waits until a line printed since the last run contains the text; returns that line. */
    String await(String text) {
        long end = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < end) {
            for (String line : printedSince()) {
                if (line.contains(text)) {
                    return line;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return fail("timed out waiting for \"" + text + "\"; printed: " + printedSince());
    }

    /** The lines printed since the last run. */
    List<String> printedSince() {
        return new ArrayList<>(printed.subList(mark, printed.size()));
    }

    /** Signs another player in at the server stand-in, as their own client would; returns the token. */
    String signIn(String name, String uuid) throws IOException, InterruptedException {
        JsonObject challenge = post("/api/mod/auth/challenge", "{\"uuid\":\"" + uuid + "\",\"name\":\"" + name + "\",\"purpose\":\"token\"}");
        return post("/api/mod/auth/complete", "{\"challenge_id\":\"" + challenge.get("challenge_id").getAsString()
                + "\",\"client_secret\":\"" + challenge.get("client_secret").getAsString() + "\"}").get("token").getAsString();
    }

    /** One call to the server stand-in as that token's player. */
    JsonObject call(String token, String path, String json) throws IOException, InterruptedException {
        JsonObject body = JsonParser.parseString(json).getAsJsonObject();
        body.addProperty("auth_token", token);
        return post(path, body.toString());
    }

    private JsonObject post(String path, String body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(backend.baseUrl() + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        try (HttpClient http = HttpClient.newHttpClient()) {
            return JsonParser.parseString(http.send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
        }
    }
}
