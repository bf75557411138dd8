// Stand-in for authlib's session service (1.8.9 generation): telling the session server that a profile joins a
// server id.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;

public interface MinecraftSessionService {
    void joinServer(GameProfile profile, String accessToken, String serverId) throws AuthenticationException;
}
