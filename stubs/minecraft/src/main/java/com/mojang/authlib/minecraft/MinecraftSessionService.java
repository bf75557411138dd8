// Stand-in for authlib's session service: telling the account service that this player joins a server (what a sign-in proves).
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.UUID;

public interface MinecraftSessionService {
    void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException;
}
