// Stand-in for the 1.8.9 session (intermediary class_355): the profile, access token and user name.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_355 {
    private final GameProfile profile;
    private final String accessToken;

    public class_355(GameProfile profile, String accessToken) {
        this.profile = profile;
        this.accessToken = accessToken;
    }

    public GameProfile method_6669() {
        return profile;
    }

    public String method_6668() {
        return accessToken;
    }

    public String method_5583() {
        return profile.getName();
    }
}
