package net.landavan.welmebex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.landavan.welmebex.client.commands.EventJoinCommand;
import net.landavan.welmebex.client.util.TierColors;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Server events from {@code GET <base>/api/events/active}: polled every 30 s once started, live
 * events announced once in chat with a join link, and joined by id while the list is fresh.
 */
public final class EventManager {
    private static final long POLL_MS = 30_000L;
    /** A list older than this is not trusted for joining. */
    private static final long FRESH_MS = 90_000L;

    private final Supplier<String> baseUrl;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /** One daemon thread, so a pending fetch never keeps the JVM alive. */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Welmebex-Events");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<String> announced = new HashSet<>();
    private volatile List<EventSummary> events = List.of();
    private volatile long updatedAt;
    private volatile boolean fetchFailed;

    public EventManager(Supplier<String> baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * One event. Only a live event whose address passes validAddress can be joined; scheduled
     * events never can.
     */
    public record EventSummary(String id, String title, String serverName, String displayMode, String status,
                               String detail, String address) {
        public boolean isLive() {
            return "live".equals(status);
        }

        boolean joinable() {
            return isLive() && validAddress(address);
        }
    }

    /** Starts the background poll; each new live event is announced once in chat. */
    public void start() {
        worker.scheduleWithFixedDelay(() -> fetch(this::announce), 0L, POLL_MS, TimeUnit.MILLISECONDS);
    }

    /** Fetches the list now; the callback runs on the worker thread, with an empty list on failure. */
    public void fetchEvents(Consumer<List<EventSummary>> callback) {
        worker.execute(() -> fetch(callback));
    }

    public boolean isFetchFailed() {
        return fetchFailed;
    }

    /** Connects to the event's server; false unless it is live in a list fetched under 90 s ago. */
    public boolean joinEvent(String eventId) {
        long now = System.currentTimeMillis();
        if (updatedAt == 0L || now < updatedAt || now - updatedAt >= FRESH_MS || eventId == null) {
            return false;
        }
        for (EventSummary event : events) {
            if (event.id().equals(eventId) && event.joinable()) {
                connectToServer(event.address(), event.title());
                return true;
            }
        }
        return false;
    }

    /** Opens the connect screen for the address on the game thread. */
    public static void connectToServer(String address, String label) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            ServerData data = new ServerData(label, address, ServerData.Type.OTHER);
            ConnectScreen.startConnecting(client.gui.screen(), client, ServerAddress.parseString(address), data, false, null);
        });
    }

    private void fetch(Consumer<List<EventSummary>> callback) {
        List<EventSummary> result;
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl.get().replaceAll("/+$", "") + "/api/events/active"))
                    .timeout(Duration.ofSeconds(8))
                    .header("User-Agent", "WelmebexMod/1.0")
                    .GET()
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) throw new IllegalStateException("Events unavailable");
            result = parse(JsonParser.parseString(response.body()).getAsJsonObject());
            events = result;
            updatedAt = System.currentTimeMillis();
            fetchFailed = false;
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            fetchFailed = true;
            result = List.of();
        }
        callback.accept(result);
    }

    /**
     * Needs "success" to be true and "events" an array; a single malformed entry is skipped.
     */
    static List<EventSummary> parse(JsonObject root) {
        if (!root.has("success") || !root.get("success").isJsonPrimitive() || !root.get("success").getAsBoolean()
                || !root.has("events") || !root.get("events").isJsonArray()) {
            throw new IllegalArgumentException("Invalid events response");
        }
        JsonArray array = root.getAsJsonArray("events");
        List<EventSummary> result = new ArrayList<>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            String id = text(object, "id");
            String title = text(object, "title");
            String status = text(object, "status").toLowerCase(Locale.ROOT);
            if (!id.matches("[A-Za-z0-9_-]{1,64}") || title.isEmpty()
                    || (!"live".equals(status) && !"scheduled".equals(status))) continue;
            // Mode and category read as "Duels / Sword"; either may be missing.
            String mode = text(object, "mode");
            String category = text(object, "category");
            if (!category.isEmpty()) mode += mode.isEmpty() ? category : " / " + category;
            String detail = text(object, "chat_message");
            if (detail.isEmpty()) detail = text(object, "short_message");
            if (detail.isEmpty()) detail = text(object, "description");
            result.add(new EventSummary(id, title, text(object, "server_name"), mode, status, detail,
                    text(object, "join_ip")));
        }
        return List.copyOf(result);
    }

    static boolean validAddress(String value) {
        return value != null && value.matches("[A-Za-z0-9.\\-:_\\[\\]]{1,255}");
    }

    /** Posts one chat line per newly live event, with a [Join Event] link when it can be joined. */
    private void announce(List<EventSummary> list) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (client.player == null) return;
            for (EventSummary event : list) {
                if (!event.isLive() || !announced.add(event.id())) continue;
                MutableComponent text = TierColors.prefix().append(TierColors.commandAccent("Event live: " + event.title()));
                if (event.joinable()) {
                    text.append(Component.literal(" [Join Event]").setStyle(Style.EMPTY
                            .withColor(ChatFormatting.GREEN)
                            .withClickEvent(new ClickEvent.RunCommand("/" + EventJoinCommand.INTERNAL_COMMAND + " " + event.id()))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Connect to " + event.address())))));
                }
                if (!event.detail().isEmpty()) text.append(TierColors.commandMuted(" - " + event.detail()));
                client.player.sendSystemMessage(text);
            }
        });
    }

    /** Missing, null and non-string values all become "". */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }
}
