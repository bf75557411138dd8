// Stand-in for the game's RealmsClient: the Realms service client (the stand-in reaches no service).
package com.mojang.realmsclient.client;

public class RealmsClient {
}
