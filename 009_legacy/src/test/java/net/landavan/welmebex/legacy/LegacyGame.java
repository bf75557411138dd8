package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.impl.Launcher;
import net.landavan.welmebex.backend.Backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The game as a test drives it, once per test class (each class runs in its own process): the server stand-in on a
 * free port with the client pointed at it, the launcher started with Kestrel's account in a fresh run folder, and
 * the host console for input. Every line the process prints is kept.
 */
final class LegacyGame {
    static final String KESTREL = "446097cd-7828-484d-ba97-c9c53974d979";
    static final String MARLOW = "3be96f21-0876-4fd9-bc06-6870c284cfa0";
    static final String TINDRA = "273ddb2c-f648-4fbf-bfbb-c47847bf055f";
    private static LegacyGame game;

    final Backend backend;
    private final Launcher launcher;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private int mark;
    private final Map<String, String> tokens = new HashMap<>();

    private LegacyGame(String name, String uuid) throws IOException {
        backend = Backend.start(0, null);
        System.setProperty("welmebex.legacy.api_base_url", backend.baseUrl());
        System.setProperty("minecraft.username", name);
        System.setProperty("minecraft.uuid", uuid);
        System.setProperty("minecraft.accessToken", "test-session");
        System.setProperty("fabric.runDir", Path.of(System.getProperty("fabric.runDir", "run"),
                Long.toString(ProcessHandle.current().pid())).toString());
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

    static LegacyGame start() throws IOException {
        return startAs("Kestrel", KESTREL);
    }

    /** The game with another account's session (the first start in the process decides). */
    static synchronized LegacyGame startAs(String name, String uuid) throws IOException {
        if (game == null) {
            game = new LegacyGame(name, uuid);
        }
        return game;
    }

    /** Joins a world and ticks until the session is signed in to the server (after its 5 s grace). */
    static LegacyGame signedIn() throws IOException {
        LegacyGame started = start();
        started.run("join");
        started.tickUntil(() -> SessionAuth.validToken() != null);
        return started;
    }

    /** Hands the lines to the host console, as typed; what they print is read from here on. */
    LegacyGame run(String... lines) {
        mark = printed.size();
        for (String line : lines) {
            if (!launcher.handle(line)) {
                fail("not understood: " + line);
            }
        }
        return this;
    }

    /** Ticks, 50 ms apart, until a line printed since the last run contains the text; returns that line. */
    String tickUntil(String text) {
        String[] found = new String[1];
        tickUntil(() -> (found[0] = printedSince().stream().filter(l -> l.contains(text)).findFirst().orElse(null)) != null);
        return found[0];
    }

    void tickUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; printed: " + printedSince());
            }
            launcher.handle("tick");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The lines printed since the last run. */
    List<String> printedSince() {
        // A copy first: a view of the live list fails when another thread prints meanwhile.
        List<String> all = new ArrayList<>(printed);
        return all.subList(mark, all.size());
    }

    /** The chat lines printed since the last run. */
    List<String> chat() {
        return lines("[chat] ");
    }

    /** The lines printed since the last run that start with the prefix. */
    List<String> lines(String prefix) {
        return printedSince().stream().filter(l -> l.startsWith(prefix)).toList();
    }

    /** Whether the open screen draws the text (as one run). */
    boolean shows(String text) {
        return screen().stream().anyMatch(l -> l.startsWith("[screen] ") && l.endsWith(" " + text));
    }

    /**
     * What another player does at the server: Marlow_ signs in once, then sends the request with his token.
     * Returns the server's reply.
     */
    JsonObject marlow(String path, String json) {
        return as("Marlow_", MARLOW, path, json);
    }

    /** What another player of the server's seed (name and UUID) does at the server, signed in once. */
    JsonObject as(String name, String uuid, String path, String json) {
        String token = tokens.computeIfAbsent(name, n -> {
            JsonObject challenge = post("/api/mod/auth/challenge",
                    "{\"uuid\":\"" + uuid + "\",\"name\":\"" + name + "\",\"purpose\":\"token\"}");
            return post("/api/mod/auth/complete", "{\"challenge_id\":\"" + challenge.get("challenge_id").getAsString()
                    + "\",\"client_secret\":\"" + challenge.get("client_secret").getAsString() + "\"}").get("token").getAsString();
        });
        JsonObject body = JsonParser.parseString(json).getAsJsonObject();
        body.addProperty("auth_token", token);
        return post(path, body.toString());
    }

    JsonObject post(String path, String json) {
        try {
            return JsonParser.parseString(send(path, json)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String send(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(backend.baseUrl() + path).toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The open screen's text ("x,y text"), drawn once (after two frames, for its fade-in to settle). */
    List<String> screen() {
        run("screen", "screen");
        run("screen");
        return printedSince();
    }

    /** Clicks the open screen where the label is drawn (after an icon, if any). */
    LegacyGame click(String label) {
        return click(label, 0);
    }

    /** Clicks where the label is drawn for the nth time (from 0) in the frame. */
    LegacyGame click(String label, int nth) {
        for (String line : screen()) {
            String[] drawn = line.substring("[screen] ".length()).split("[, ]", 3);
            if (drawn.length == 3 && (drawn[2].equals(label) || drawn[2].endsWith(" " + label)) && nth-- == 0) {
                return run("click " + (Integer.parseInt(drawn[0]) + 3) + " " + (Integer.parseInt(drawn[1]) + 3));
            }
        }
        return fail("no " + label + " on the screen: " + printedSince());
    }

    /** Every line printed so far. */
    List<String> all() {
        return new ArrayList<>(printed);
    }
}
