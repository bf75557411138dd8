// Stand-in for the 1.8.9 tab-list entry (intermediary class_2346).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_2346 {
    private final GameProfile profile;

    public class_2346(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_9671() {
        return profile;
    }
}
