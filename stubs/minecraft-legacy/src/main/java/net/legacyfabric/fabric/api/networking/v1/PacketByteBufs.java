// Stand-in for the Legacy Fabric API packet buffer factory.
package net.legacyfabric.fabric.api.networking.v1;

import net.minecraft.class_1967;

public final class PacketByteBufs {
    public static class_1967 create() {
        return new class_1967();
    }
}
