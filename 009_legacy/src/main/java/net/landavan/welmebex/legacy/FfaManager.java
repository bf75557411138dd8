/*
 * Requests an FFA plan for a kit on a single daemon worker thread. The worker only calls the API
 * and parses the reply; every state change is posted back through method_6635. There, a transfer
 * is claimed from QueueManager, the session and current method_2960 value are recorded, and a
 * connect screen opens for the plan's address. tick must then run repeatedly. It waits up to 60 s
 * for a new method_2960 value at that address, then runs the plan's steps one per call, honoring
 * waits. A changed session, queue generation, address or network object, or a loss of field_10310
 * or field_3803 lasting over 20 s, calls clear.
 */
package net.landavan.welmebex.legacy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1600;
import net.minecraft.class_1989;
import net.minecraft.class_355;
import net.minecraft.class_472;
import net.minecraft.class_485;

/** Joins an FFA server and then runs the server-provided step plan. */
public final class FfaManager {
    private static final QueueTransport API = new QueueTransport(LegacyConfig.apiBase("https://ladder.example"));
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "welmebex-legacy-ffa");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Blocks overlapping requests. It is set before the worker task is queued and cleared in both
     * posted callbacks.
     */
    private static boolean requesting;
    /**
     * Non-null means a transfer is in progress; tick does nothing without it.
     */
    private static FfaPlan plan;
    private static class_355 owner;
    /**
     * The method_2960 value before connecting. The connection counts only once the value differs
     * from this.
     */
    private static Object previousNetwork;
    private static Object connectedNetwork;
    /**
     * QueueManager.generation captured at request time. Any later change aborts the plan.
     */
    private static long generation;
    private static long expires;
    private static long waitUntil;
    /**
     * Zero means no disconnection is being timed.
     */
    private static long disconnectedSince;
    /**
     * field_3803 snapshot taken by a wait_switch step. Steps resume once it changes or the
     * deadline passes.
     */
    private static Object switchWorld;
    private static long switchDeadline;
    /**
     * Position of the next step to run.
     */
    private static int index;
    private static boolean connected;

    private FfaManager() {}

    static void join(final String kit) {
        final class_1600 client = class_1600.method_2965();
        final class_355 session = client.method_5568();
        // Refuses while a request or plan is active, when method_5568, field_10310 or field_3803
        // is null, or when kit is not 1–24 lowercase letters, digits, underscores or hyphens.
        // "all" is refused too.
        if (requesting || plan != null || session == null || client.field_10310 == null
                || client.field_3803 == null || kit == null || !kit.matches("[a-z0-9_-]{1,24}")
                || "all".equals(kit)) return;
        final long attempt = QueueManager.generation();
        requesting = true;
        WORKER.execute(() -> {
            try {
                final FfaPlan result = FfaPlan.parse(API.joinFfa(kit));
                client.method_6635(() -> {
                    requesting = false;
                    // Stale replies are dropped if the session changed, the queue generation
                    // moved, or QueueManager refuses the transfer. requesting is already cleared,
                    // so a new join can start.
                    if (client.method_5568() != session || QueueManager.generation() != attempt
                            || !QueueManager.beginFfaTransfer(session)) return;
                    owner = session;
                    generation = attempt;
                    plan = result;
                    previousNetwork = client.method_2960();
                    // Allows 60 seconds to reach the new server before giving up.
                    expires = System.currentTimeMillis() + 60_000L;
                    connected = false;
                    index = 0;
                    waitUntil = 0;
                    switchWorld = null;
                    disconnectedSince = 0;
                    client.method_2928(new class_472(client.field_3816, client, new class_485(
                            result.name.isEmpty() ? "WelmeBex FFA" : result.name, result.address, false)));
                });
            } catch (Exception ex) {
                client.method_6635(() -> {
                    requesting = false;
                    // No message is shown if the session changed or field_10310 is gone.
                    if (client.method_5568() != session || client.field_10310 == null) return;
                    client.field_10310.method_8428(new class_1989("[WelmeBex] FFA unavailable."));
                });
            }
        });
    }

    public static void tick() {
        if (plan == null) return;
        class_1600 client = class_1600.method_2965();
        long now = System.currentTimeMillis();
        if (client.method_5568() != owner || QueueManager.generation() != generation) {
            clear();
            return;
        }
        if (!connected) {
            if (now >= expires) {
                clear();
                return;
            }
            class_485 server = client.method_6625();
            // Connected only when field_10310 and field_3803 are present, method_2960 has changed,
            // and the current server address matches the plan's address ignoring case.
            if (client.field_10310 == null || client.field_3803 == null
                    || client.method_2960() == previousNetwork || server == null
                    || !sameAddress(plan.address, server.field_1687)) return;
            connected = true;
            connectedNetwork = client.method_2960();
            // Releases the queue transfer as soon as the connection is seen.
            QueueManager.finishFfaTransfer();
        }
        if (client.field_10310 == null || client.field_3803 == null) {
            // Starts a timer on the first frame without field_10310 or field_3803. Clears only
            // after more than 20 s in that state.
            if (disconnectedSince == 0) disconnectedSince = now;
            else if (now - disconnectedSince > 20_000L) clear();
            return;
        }
        disconnectedSince = 0;
        class_485 server = client.method_6625();
        // A different address or network object after connecting means the player moved elsewhere,
        // so the plan stops.
        if (server == null || !sameAddress(plan.address, server.field_1687)
                || client.method_2960() != connectedNetwork) {
            clear();
            return;
        }
        // Hold until the world object changes after a server switch, or the deadline passes.
        if (switchWorld != null) {
            if (client.field_3803 == switchWorld && now < switchDeadline) return;
            switchWorld = null;
            // Adds a 500 ms pause after a switch ends, whether it ended by a world change or by
            // the deadline.
            waitUntil = now + 500L;
        }
        if (now < waitUntil) return;
        // The plan is cleared once every step has run.
        if (index >= plan.steps.size()) {
            clear();
            return;
        }
        // The index advances before the step acts, so each step runs at most once.
        FfaPlan.Step step = plan.steps.get(index++);
        if ("wait".equals(step.type)) waitUntil = now + step.ms;
        else if ("wait_switch".equals(step.type)) {
            switchWorld = client.field_3803;
            switchDeadline = now + step.ms;
        } else {
            // Replaces {player} with method_5583 of the session; "/kit {player}" for a player "p1"
            // becomes "/kit p1". The 100-character limit and validMessage are checked after the
            // substitution.
            String value = step.value.replace("{player}", client.method_5568().method_5583());
            if (value.length() <= 100 && FfaPlan.validMessage(step.type, value)) {
                client.field_10310.method_9720(value);
            }
            // The 150 ms spacing applies even when an invalid message is skipped.
            waitUntil = now + 150L;
        }
    }

    static boolean sameAddress(String expected, String actual) {
        // Exact comparison ignoring case, so a port written on one side and not the other counts
        // as different.
        return expected != null && actual != null && expected.equalsIgnoreCase(actual);
    }

    /**
     * Timers and the step index are left as they are; join resets them before the next plan.
     * finishFfaTransfer is called on every clear, even if it already ran on connect.
     */
    private static void clear() {
        plan = null;
        owner = null;
        previousNetwork = null;
        connectedNetwork = null;
        switchWorld = null;
        QueueManager.finishFfaTransfer();
    }
}
