package net.landavan.welmebex.client;

import java.util.Set;
import java.util.UUID;

/**
 * The accepted friends whose nametags get the friend marker. The set is replaced whole, by the
 * social poll and by "/welmebex friends list".
 */
public final class FriendMarkerManager {
    private static volatile Set<UUID> friends = Set.of();

    private FriendMarkerManager() {
    }

    public static boolean isFriend(UUID uuid) {
        return uuid != null && friends.contains(uuid);
    }

    public static void replaceFriends(Set<UUID> accepted) {
        friends = Set.copyOf(accepted);
    }
}
