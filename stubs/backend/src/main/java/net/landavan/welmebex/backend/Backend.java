// Stand-in for the game's ranking, matchmaking and social server: a plain local HTTP server (JDK HttpServer)
// that answers the endpoints the main and legacy clients call, from a seed JSON and in-memory state.
package net.landavan.welmebex.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {
    /** One handler per "METHOD /path"; it returns the reply fields, or null when it set a raw reply. */
    interface Route { JsonObject handle(Call call); }

    /** An error reply: the status and the {"success":false,"error":...} text the callers read. */
    static final class Failure extends RuntimeException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    /** One request: its query, its JSON body, and the raw reply a handler may set instead of JSON. */
    static final class Call {
        final String method, path;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;
        final HttpExchange exchange;
        int status = 200;
        byte[] raw;
        String rawType;

        Call(HttpExchange exchange, JsonObject body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = body;
            String q = exchange.getRequestURI().getRawQuery();
            if (q != null) for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String query(String key) { return query.getOrDefault(key, ""); }
        String str(String key) { return State.str(body, key); }
        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final State state;
    private final Map<String, Route> routes = new HashMap<>();

    private Backend(int port, JsonObject seed) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        state = new State(seed, "http://127.0.0.1:" + server.getAddress().getPort());
        Matchmaking queue = new Matchmaking(state);
        Social social = new Social(state);
        routes.put("POST /api/mod/auth/challenge", state::challenge);
        routes.put("POST /api/mod/auth/complete", state::complete);
        routes.put("GET /api/auth/link-login", state::linkLogin);
        routes.put("GET /api/profile", state::profile);
        routes.put("GET /api/history", state::history);
        routes.put("GET /api/matches/recent", state::recentMatches);
        routes.put("GET /api/top", state::top);
        routes.put("GET /api/social/summary", state::summary);
        routes.put("GET /api/events/active", state::events);
        routes.put("GET /api/v2/kits", state::kits);
        routes.put("POST /api/v2/queue/join", queue::join);
        routes.put("POST /api/v2/queue/leave", queue::leave);
        routes.put("POST /api/v2/queue/status", queue::status);
        routes.put("GET /api/matchmaking/status", queue::status);
        routes.put("GET /api/v2/queue/counts", queue::counts);
        routes.put("GET /api/matchmaking/counts", queue::kitCounts);
        routes.put("POST /api/v2/queue/servers", queue::servers);
        routes.put("POST /api/matchmaking/challenge", queue::challenge);
        routes.put("POST /api/matchmaking/challenge/respond", queue::respond);
        routes.put("POST /api/matchmaking/challenges", queue::challenges);
        routes.put("POST /api/v2/ffa/join", queue::joinFfa);
        routes.put("POST /api/social/friends", social::friends);
        routes.put("POST /api/social/clan", social::clan);
        routes.put("POST /api/social/chat", social::chat);
        routes.put("POST /api/social/poll", social::poll);
        routes.put("POST /api/social/presence", social::presence);
        server.createContext("/", this::serve);
        server.setExecutor(pool);
        server.start();
    }

    /**
     * Starts the stand-in on the port (0 = a free one) with the seed file, or the bundled seed when
     * seed is null.
     */
    public static Backend start(int port, Path seed) throws IOException {
        try (Reader reader = seed != null ? Files.newBufferedReader(seed, StandardCharsets.UTF_8)
                : new InputStreamReader(Backend.class.getResourceAsStream("/backend-seed.json"), StandardCharsets.UTF_8)) {
            return new Backend(port, JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    /** The address a client's api_base_url (or a legacy transport's base) points at. */
    public String baseUrl() { return state.baseUrl; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonObject reply;
            Call call = null;
            try {
                call = new Call(exchange, readBody(exchange));
                String path = call.path.startsWith("/avatar/") ? "/avatar" : call.path;
                Route route = "GET /avatar".equals(call.method + " " + path) ? state::avatar : routes.get(call.method + " " + path);
                if (route == null) throw new Failure(404, "No such endpoint: " + call.method + " " + call.path);
                synchronized (state) {
                    reply = route.handle(call);
                }
                if (reply != null && !reply.has("success")) {
                    JsonObject ok = State.obj("success", true);
                    for (Map.Entry<String, JsonElement> e : reply.entrySet()) ok.add(e.getKey(), e.getValue());
                    reply = ok;
                }
            } catch (RuntimeException e) {
                if (call == null) call = new Call(exchange, new JsonObject());
                call.status = e instanceof Failure failure ? failure.status : 400;
                reply = State.obj("success", false, "error", e instanceof Failure ? e.getMessage() : "Malformed request: " + e);
            }
            byte[] bytes = reply != null ? reply.toString().getBytes(StandardCharsets.UTF_8) : call.raw;
            System.out.println(call.method + " " + exchange.getRequestURI() + " -> " + call.status
                    + (reply != null && reply.has("error") ? " " + reply.get("error").getAsString() : ""));
            String type = reply != null ? "application/json; charset=utf-8" : call.rawType;
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            if (bytes == null || bytes.length == 0) {
                exchange.sendResponseHeaders(call.status, -1);
            } else {
                exchange.sendResponseHeaders(call.status, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        }
    }

    private static JsonObject readBody(HttpExchange exchange) {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (text.isBlank()) return new JsonObject();
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new Failure(400, "The request body is not a JSON object.");
        }
    }

    /** Flags: --port N (default 8787), --seed FILE, --discord [SOCKET] (also start the Discord IPC stand-in). */
    public static void main(String[] args) throws Exception {
        int port = 8787;
        Path seed = null;
        Path discord = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--seed" -> seed = Path.of(args[++i]);
                case "--discord" -> discord = i + 1 < args.length && !args[i + 1].startsWith("--")
                        ? Path.of(args[++i]) : DiscordIpcServer.defaultSocket();
                default -> throw new IllegalArgumentException("Unknown flag " + args[i]
                        + " (flags: --port N, --seed FILE, --discord [SOCKET])");
            }
        }
        Backend backend = start(port, seed);
        System.out.println("WelmeBex backend stand-in on " + backend.baseUrl()
                + " (seed: " + (seed == null ? "bundled backend-seed.json" : seed) + ")");
        if (discord != null) {
            DiscordIpcServer ipc = DiscordIpcServer.start(discord);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    ipc.stop();
                } catch (IOException ignored) {
                    // The socket file may already be gone.
                }
            }));
            System.out.println("Discord IPC stand-in on " + discord);
        }
        Thread.currentThread().join();
    }
}
