// Stand-in for the game's Options: the settings the mods read.
package net.minecraft.client;

public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public float getBackgroundOpacity(float fallback) {
        return fallback;
    }

    public CameraType getCameraType() {
        return cameraType;
    }
}
