package net.landavan.welmebex.legacy;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.EnumChatFormatting;

/** EventCatalog poller plus live-event join helpers. */
public final class LegacyEvents {
    /**
     * A single daemon thread runs at most one fetch at a time and does not keep the JVM alive at
     * exit.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(task -> { Thread t = new Thread(task, "welmebex-legacy-events");
                t.setDaemon(true); return t; });

    private static final Set<String> announced = new HashSet<String>();
    private static List<EventCatalog.Event> events = Collections.emptyList();
    private static long nextPoll, updatedAt;
    private static boolean pending, failed;

    private LegacyEvents() {}

    public static void tick() {
        Minecraft client = Minecraft.func_71410_x();
        long now = System.currentTimeMillis();
        if (pending || now < nextPoll) return;
        // Both flags are set before dispatch. At most one fetch is in flight, a new one starts at
        // most every 30 s, and a failed fetch also waits the full interval.
        pending = true; nextPoll = now + 30_000L;
        WORKER.execute(() -> {
            // On failure only the flags change. The previous event list is kept.
            try {
                final List<EventCatalog.Event> result = EventCatalog.fetch("https://ranked.example");
                // The shared static fields are written only inside callbacks handed back to the
                // client, never on the worker.
                client.func_152344_a(() -> {
                    events = result; updatedAt = System.currentTimeMillis(); failed = false;
                    pending = false;
                    if (client.field_71439_g != null) {
                        // Keeps the announced-id set near 1024 entries. After a clear, events that
                        // are still live are announced again on the next poll.
                        if (announced.size() > 1024) announced.clear();
                        for (EventCatalog.Event event : result)
                            if ("live".equals(event.status) && announced.add(event.id))
                                client.field_71439_g.func_145747_a(liveAnnouncement(event));
                    }
                });
            } catch (Exception e) { client.func_152344_a(() -> { failed = true; pending = false; }); }
        });
    }

    static ChatComponentText liveAnnouncement(EventCatalog.Event event) {
        ChatComponentText text = new ChatComponentText("[WelmeBex Event] " + event.title), join;
        String command = joinCommand(event);
        if (command != null) {
            join = new ChatComponentText(" [Join Event]");
            join.func_150255_a(new ChatStyle()
                    .func_150238_a(EnumChatFormatting.GREEN).func_150228_d(true)
                    .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                    .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new ChatComponentText("Connect to " + event.address))));
            text.func_150257_a(join);
        }
        // chatMessage wins over description. Both must be non-null, since isEmpty is called on
        // them.
        String detail = event.chatMessage.isEmpty() ? event.description : event.chatMessage;
        if (!detail.isEmpty()) text.func_150257_a(new ChatComponentText(" - " + detail));
        return text;
    }

    static String joinCommand(EventCatalog.Event event) {
        return event != null && event.joinable()
                ? "/eventjoin " + event.id : null;
    }

    static List<EventCatalog.Event> list() { return events; }
    static boolean failed() { return failed; }
    /**
     * Fresh means fetched under 90 s ago and not in the future. Before the first successful fetch
     * updatedAt is 0, so the result is never fresh.
     */
    static boolean fresh(long now) { return updatedAt > 0 && now >= updatedAt && now - updatedAt < 90_000L; }

    static boolean join(String eventId) {
        if (!fresh(System.currentTimeMillis())) return false;
        return join(EventCatalog.findJoinable(events, eventId));
    }

    static boolean join(EventCatalog.Event event) {
        // Only an event from the current list, while that list is fresh and the event is joinable,
        // can start a connection.
        if (event == null || !events.contains(event) || !fresh(System.currentTimeMillis())
                || !event.joinable()) return false;
        Minecraft client = Minecraft.func_71410_x();
        client.func_147108_a(new GuiConnecting(client.field_71462_r, client, new ServerData(event.title, event.address, false)));
        return true;
    }
}
