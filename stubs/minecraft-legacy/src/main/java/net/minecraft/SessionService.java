// Stand-in for the session service the 1.8.9 client hands out (method_6641): the stand-in session server
// takes every join.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

final class SessionService implements MinecraftSessionService {
    @Override
    public void joinServer(GameProfile profile, String accessToken, String serverId) {
    }
}
