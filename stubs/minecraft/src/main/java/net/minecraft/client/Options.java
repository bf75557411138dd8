// Stand-in for the game's Options: the settings the mods read; the server may lower the render distance.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;

public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay"));
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private int serverRenderDistance;
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, GAMEPLAY);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    private final OptionInstance<Double> damageTiltStrength = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> toggleCrouch = new OptionInstance<>(false);
    private final OptionInstance<Boolean> toggleSprint = new OptionInstance<>(false);

    /**
     * Always the fallback here; the game gives its text background opacity option instead unless
     * that background is set to show for chat only.
     */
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

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Double> damageTiltStrength() {
        return damageTiltStrength;
    }

    public OptionInstance<Boolean> toggleCrouch() {
        return toggleCrouch;
    }

    public OptionInstance<Boolean> toggleSprint() {
        return toggleSprint;
    }

    public void setCameraType(CameraType type) {
        cameraType = type;
    }

    /**
     * Fixed at 5 here; the game returns the menu background blur option, whose default is 5.
     */
    public int getMenuBackgroundBlurriness() {
        return 5;
    }

    /**
     * Always false here; the game returns its native transport setting, which is on by default.
     */
    public boolean useNativeTransport() {
        return false;
    }

    /** Writes options.txt (the stand-in keeps its options in memory). */
    public void save() {
    }
}
