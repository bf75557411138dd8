// Stand-in for Fabric API's ClientPlayNetworking: sends a mod packet to the server joined (the stand-in prints its bytes).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import java.nio.charset.StandardCharsets;

public final class ClientPlayNetworking {
    /** True while connected and the type has a codec. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Minecraft.getInstance().getConnection() != null
                && PayloadTypeRegistry.serverboundPlay().codec(type) != null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void send(T payload) {
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        StreamCodec<FriendlyByteBuf, T> codec = PayloadTypeRegistry.serverboundPlay().codec(type);
        FriendlyByteBuf buffer = new FriendlyByteBuf(new byte[0]);
        codec.encode(buffer, payload);
        System.out.println("[server] packet " + type.id() + ": " + new String(buffer.written(), StandardCharsets.UTF_8));
    }
}
