/*
 * Delivers one pending text message to the server on the next join. arm records the message and
 * its time. init registers the serverbound payload type and a JOIN listener that calls trySend.
 * trySend discards a stale message, or else schedules polling tasks on a daemon thread. Each task
 * hops to the client thread and sends once the channel accepts the payload, then clears the
 * message so every later task becomes a no-op. pending and armedAt are volatile because the client
 * and poller threads both read them.
 */
package net.landavan.welmebex.client;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Holds one message armed before a join and sends it over the welmebex:match channel on the next
 * join, if that comes within VALID_MS (180 s).
 */
public final class MatchPayloadSender {
    private static final long VALID_MS = 180_000L;
    /**
     * The thread is a daemon, so leftover retries never keep the JVM alive.
     */
    private static final ScheduledExecutorService POLLER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Welmebex-MatchPayload");
        t.setDaemon(true);
        return t;
    });
    private static volatile String pending;
    private static volatile long armedAt;

    public record MatchPayload(byte[] data) implements CustomPacketPayload {
        public static final Type<MatchPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("welmebex", "match"));
        /**
         * Raw bytes with no length prefix; decoding takes every readable byte, so the message must
         * fill the whole buffer.
         */
        public static final StreamCodec<FriendlyByteBuf, MatchPayload> CODEC = StreamCodec.ofMember(
                (value, buf) -> buf.writeBytes(value.data()),
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.readBytes(bytes);
                    return new MatchPayload(bytes);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private MatchPayloadSender() {}

    public static void init() {
        PayloadTypeRegistry.serverboundPlay().register(MatchPayload.TYPE, MatchPayload.CODEC);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> trySend());
    }

    public static void arm(String message) {
        pending = message;
        armedAt = System.currentTimeMillis();
    }

    private static void trySend() {
        String message = pending;
        // A message armed 200 s before the join fails 200000 > 180000 and is dropped, so it cannot
        // go out on a later join either.
        if (message == null || System.currentTimeMillis() - armedAt > VALID_MS) {
            pending = null;
            return;
        }
        // Retry every 250 ms for up to 12 s until the channel can be sent on.
        for (int i = 1; i <= 48; i++) {
            // Task i fires at i×250 ms; once one send succeeds, the rest return at the null check.
            POLLER.schedule(() -> {
                if (pending == null) return;
                Minecraft client = Minecraft.getInstance();
                client.execute(() -> {
                    if (pending == null || client.getConnection() == null) return;
                    if (ClientPlayNetworking.canSend(MatchPayload.TYPE)) {
                        // pending is reread on the client thread, and clearing it right after
                        // sending keeps the message from being sent twice.
                        ClientPlayNetworking.send(new MatchPayload(pending.getBytes(StandardCharsets.UTF_8)));
                        pending = null;
                    }
                });
            }, i * 250L, TimeUnit.MILLISECONDS);
        }
    }
}
