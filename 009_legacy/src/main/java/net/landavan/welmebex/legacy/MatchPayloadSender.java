package net.landavan.welmebex.legacy;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.legacyfabric.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.legacyfabric.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1600;
import net.minecraft.class_1845;
import net.minecraft.class_1967;
import net.minecraft.class_485;

/**
 * Holds one match payload and sends it on the {@code welmebex:match} channel
 * once the same player is connected to the armed server through a new
 * network handler. An armed payload expires after two minutes.
 */
public final class MatchPayloadSender {

	/**
	 * Only one payload is held at a time. Calling arm again replaces everything.
	 */
	private static String payload;
	private static String destination;
	private static class_1845 previousHandler;
	private static long expiresAt;
	private static UUID owner;

	private MatchPayloadSender() {}

	/** Arms one payload to be sent once a handler other than {@code oldHandler} is connected to {@code address}. */
	public static void arm(final String address, final String message, final class_1845 oldHandler) {
		class_1600 client = class_1600.method_2965();
		// The owner is the current player's profile id, or null when there is no player. A null
		// owner makes the next tick discard the payload.
		owner = client.method_5568() != null && client.method_5568().method_6669() != null
				? client.method_5568().method_6669().getId() : null;
		destination = address;
		payload = message;
		previousHandler = oldHandler;
		expiresAt = System.currentTimeMillis() + 120_000L;
	}

	public static void tick() {
		if (payload == null) return;
		if (System.currentTimeMillis() >= expiresAt) {
			clear();
			return;
		}
		class_1600 client = class_1600.method_2965();
		if (owner == null || client.method_5568() == null
				|| client.method_5568().method_6669() == null
				|| !owner.equals(client.method_5568().method_6669().getId())) {
			clear();
			return;
		}
		class_1845 handler = client.method_2960();
		class_485 server = client.method_6625();
		// Waits for a handler different from the one present at arm time, on a server whose
		// address matches the destination ignoring case.
		if (handler == null || handler == previousHandler
				|| client.field_10310 == null || server == null
				|| !destination.equalsIgnoreCase(server.field_1687)) {
			return;
		}
		// The payload stays armed until the channel can be sent on or it expires.
		if (!ClientPlayNetworking.canSend("welmebex:match")) return;

		class_1967 buffer = PacketByteBufs.create();
		buffer.writeBytes(payload.getBytes(StandardCharsets.UTF_8));
		ClientPlayNetworking.send("welmebex:match", buffer);
		// Sent at most once, because clearing drops the payload.
		clear();
	}

	private static void clear() {
		payload = null;
		destination = null;
		previousHandler = null;
		owner = null;
	}
}
