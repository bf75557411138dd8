// Stand-in for the game's Options: the settings the mods read; the server may lower the render distance.
package net.minecraft.client;

import net.minecraft.server.level.ClientInformation;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private int serverRenderDistance;

    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public void setServerRenderDistance(int distance) {
        serverRenderDistance = distance;
    }

    public int getEffectiveRenderDistance() {
        return serverRenderDistance > 0 ? Math.min(renderDistance.get(), serverRenderDistance) : renderDistance.get();
    }

    public ClientInformation buildPlayerInformation() {
        return new ClientInformation(renderDistance.get());
    }

    /** Sends the client settings to the server, when connected. */
    public void broadcastOptions() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.connection.send(buildPlayerInformation());
        }
    }
}
