package net.landavan.welmebex.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.impl.Launcher;
import net.landavan.welmebex.backend.Backend;
import net.minecraft.client.Minecraft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The client as a test drives it, once per test class (each class runs in its own process): the server stand-in on a
 * free port, welmebex.json in a fresh run folder pointed at it, the launcher started, and the host console for input.
 * Every line the process prints is kept. Other players act through the server stand-in's HTTP routes.
 */
final class ClientGame {
    static final String KESTREL = "446097cd-7828-484d-ba97-c9c53974d979";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static ClientGame game;

    final Backend backend;
    private final Launcher launcher;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private int mark;

    private ClientGame() throws IOException {
        backend = Backend.start(0, null);
        Path runDir = Path.of(System.getProperty("fabric.runDir", "run"), Long.toString(ProcessHandle.current().pid()));
        System.setProperty("fabric.runDir", runDir.toString());
        Files.createDirectories(runDir.resolve("config"));
        Files.writeString(runDir.resolve("config/welmebex.json"), "{\"api_base_url\": \"" + backend.baseUrl() + "\"}");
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

    /** Started, in a world, and signed in to the server (the client signs itself in as it ticks). */
    static ClientGame inWorld() throws IOException {
        ClientGame started = start();
        started.run("join");
        started.tickUntil(() -> WelmebexClientMod.getAuthTokenStore().validToken().isPresent());
        return started;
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
        }
    }

    /** The lines printed since the last run. */
    List<String> printedSince() {
        // A copy first: a view of the live list fails when another thread prints meanwhile.
        List<String> all = new ArrayList<>(printed);
        return all.subList(mark, all.size());
    }

    /** The open screen's text ("[screen] x,y text"), drawn after its opening frames. */
    List<String> screen() {
        return run("screen").printedSince();
    }

    /** The HUD's text ("[hud] x,y text"). */
    List<String> hud() {
        return run("hud").printedSince();
    }

    /** Clicks the text the open screen draws with this label (just inside its top-left corner). */
    ClientGame click(String label) {
        for (String line : screen()) {
            String[] parts = line.split(" ", 3);
            if (parts.length == 3 && parts[2].equals(label)) {
                String[] at = parts[1].split(",");
                return run("click " + (Integer.parseInt(at[0]) + 3) + " " + (Integer.parseInt(at[1]) + 3));
            }
        }
        return fail("no " + label + " on the screen: " + printedSince());
    }

    /** Runs the task on the game thread, as the game runs its renderers, and waits for it. */
    static void onGameThread(Runnable task) {
        CompletableFuture.runAsync(task, Minecraft.getInstance()::execute).join();
    }

    /**
     * Calls a mixin's handler (on the game thread) as its target would once the mixin is applied; the stand-in host
     * applies none. The mixin is a subclass instance, e.g. {@code new ChatNameLinkMixin() {}}.
     */
    @SuppressWarnings("unchecked")
    static <T> T handler(Object mixin, String name, Object... args) {
        for (Method method : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object[] result = new Object[1];
                onGameThread(() -> {
                    try {
                        result[0] = method.invoke(mixin, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return (T) result[0];
            }
        }
        return fail("no handler " + name);
    }

    /** Signs a seed player in on the server stand-in (challenge, complete) and gives the token. */
    String signIn(String name, String uuid) {
        JsonObject challenge = post("/api/mod/auth/challenge",
                "{\"uuid\":\"" + uuid + "\",\"name\":\"" + name + "\",\"purpose\":\"token\"}");
        return post("/api/mod/auth/complete", "{\"challenge_id\":\"" + challenge.get("challenge_id").getAsString()
                + "\",\"client_secret\":\"" + challenge.get("client_secret").getAsString() + "\"}").get("token").getAsString();
    }

    /** A POST to the server stand-in, as another player's client sends it. */
    JsonObject post(String path, String json) {
        return send(HttpRequest.newBuilder(URI.create(backend.baseUrl() + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build());
    }

    JsonObject get(String path) {
        return send(HttpRequest.newBuilder(URI.create(backend.baseUrl() + path)).build());
    }

    private static JsonObject send(HttpRequest request) {
        try {
            return JsonParser.parseString(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
