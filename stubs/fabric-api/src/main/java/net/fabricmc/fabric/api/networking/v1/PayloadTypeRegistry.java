// Stand-in for Fabric API's PayloadTypeRegistry: the codecs of the mods' own packet types.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry();

    private final Map<CustomPacketPayload.Type<?>, StreamCodec<FriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                        StreamCodec<FriendlyByteBuf, T> codec) {
        // A second codec for the same type replaces the first here, while Fabric rejects a type
        // registered twice with an IllegalArgumentException.
        codecs.put(type, codec);
    }

    /** The codec registered for a type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, T> codec(CustomPacketPayload.Type<T> type) {
        return (StreamCodec<FriendlyByteBuf, T>) codecs.get(type);
    }
}
