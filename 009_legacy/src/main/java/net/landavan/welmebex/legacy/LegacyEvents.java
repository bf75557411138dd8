/*
 * Polls the event catalog at most every 30 seconds on a single background thread and applies the
 * results through client.method_6635. Each live event is announced in chat once, with a clickable
 * join command when it is joinable. Joining goes through the last fetched list and is refused
 * unless that list is under 90 seconds old.
 */
package net.landavan.welmebex.legacy;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1442;
import net.minecraft.class_1600;
import net.minecraft.class_1980;
import net.minecraft.class_1984;
import net.minecraft.class_1986;
import net.minecraft.class_1989;
import net.minecraft.class_472;
import net.minecraft.class_485;

/** EventCatalog poller plus live-event join helpers. */
public final class LegacyEvents {
    /**
     * A daemon thread, so a fetch that is still running does not keep the JVM alive.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(task -> { Thread t = new Thread(task, "welmebex-legacy-events");
                t.setDaemon(true); return t; });

    /**
     * Ids of live events already announced; it is cleared once it grows past 1024 entries, after
     * which a still-live event may be announced again.
     */
    private static final Set<String> announced = new HashSet<String>();
    private static List<EventCatalog.Event> events = Collections.emptyList();
    private static long nextPoll, updatedAt;
    private static boolean pending, failed;

    private LegacyEvents() {}

    public static void tick() {
        class_1600 client = class_1600.method_2965();
        long now = System.currentTimeMillis();
        // The pending flag stops a second fetch from starting before the first one reports back.
        // nextPoll is set before the fetch, so a failed fetch also waits 30 seconds before
        // retrying.
        if (pending || now < nextPoll) return;
        pending = true; nextPoll = now + 30_000L;
        WORKER.execute(() -> {
            try {
                final List<EventCatalog.Event> result = EventCatalog.fetch(LegacyConfig.apiBase("https://ranked.example"));
                // All shared static state, including pending, is written only inside method_6635
                // callbacks and never directly on the worker thread.
                client.method_6635(() -> {
                    events = result; updatedAt = System.currentTimeMillis(); failed = false;
                    pending = false;
                    // If field_10310 is null, no ids are added to announced, so those live events
                    // are still announced after a later poll.
                    if (client.field_10310 != null) {
                        if (announced.size() > 1024) announced.clear();
                        for (EventCatalog.Event event : result)
                            if ("live".equals(event.status) && announced.add(event.id))
                                client.field_10310.method_8428(liveAnnouncement(event));
                    }
                });
            } catch (Exception e) { client.method_6635(() -> { failed = true; pending = false; }); }
        });
    }

    static class_1989 liveAnnouncement(EventCatalog.Event event) {
        class_1989 text = new class_1989("[WelmeBex Event] " + event.title), join;
        String command = joinCommand(event);
        if (command != null) {
            join = new class_1989(" [Join Event]");
            join.method_7468(new class_1986()
                    .method_7486(class_1442.field_5497).method_7506(true)
                    .method_7487(new class_1980(class_1980.class_1981.field_8478, command))
                    .method_7488(new class_1984(class_1984.class_1985.field_8488,
                            new class_1989("Connect to " + event.address))));
            text.method_7467(join);
        }
        // A non-empty chatMessage takes priority over description. If both are empty, no detail
        // segment is appended.
        String detail = event.chatMessage.isEmpty() ? event.description : event.chatMessage;
        if (!detail.isEmpty()) text.method_7467(new class_1989(" - " + detail));
        return text;
    }

    static String joinCommand(EventCatalog.Event event) {
        return event != null && event.joinable()
                ? "/eventjoin " + event.id : null;
    }

    static List<EventCatalog.Event> list() { return events; }
    static boolean failed() { return failed; }
    /**
     * The list counts as fresh only after one successful fetch, and only when the clock has not
     * gone backwards. For example, with updatedAt = 100000, a now of 189999 is fresh but 190000 is
     * not.
     */
    static boolean fresh(long now) { return updatedAt > 0 && now >= updatedAt && now - updatedAt < 90_000L; }

    static boolean join(String eventId) {
        if (!fresh(System.currentTimeMillis())) return false;
        return join(EventCatalog.findJoinable(events, eventId));
    }

    static boolean join(EventCatalog.Event event) {
        // The event must be in the current list, be joinable, and be recent enough; an Event
        // object held from an older fetch is rejected if it is no longer in the list.
        if (event == null || !events.contains(event) || !fresh(System.currentTimeMillis())
                || !event.joinable()) return false;
        class_1600 client = class_1600.method_2965();
        // Opens a class_472 screen built from the event's title and address.
        client.method_2928(new class_472(client.field_3816, client, new class_485(event.title, event.address, false)));
        return true;
    }
}
