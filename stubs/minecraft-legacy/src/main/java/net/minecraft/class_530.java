// Stand-in for the 1.8.9 world renderer (intermediary class_530): the entity-outline framebuffer and shader (none
// here); rendering entities draws the name label of each other player (camera-relative, 64 blocks at most), then
// what the legacy client's outline mixin adds at the end; uploading and rebuilding chunks draw nothing.
package net.minecraft;

import java.util.ArrayList;

public class class_530 {
    private class_1862 field_10798;
    private class_1872 field_10799;
    private class_2427 field_10823;
    private final class_551 playerRenderer = new class_551(new class_550());

    /** Whether the entity outline pass runs. */
    public boolean method_9915() {
        return field_10798 != null && field_10799 != null;
    }

    public void method_9908(class_864 camera, class_536 frustum, float tickDelta) {
        class_478 world = class_1600.method_2965().field_3803;
        for (class_988 player : world == null ? new ArrayList<class_988>() : world.field_4544) {
            if (camera != null && player != camera) {
                playerRenderer.method_6917(player, player.method_8429().getName(), player.field_3252 - camera.field_3252,
                        player.field_3253 - camera.field_3253, player.field_3254 - camera.field_3254, 64);
            }
        }
        MixinCalls.entitiesRendered(tickDelta);
    }

    /** Uploads built chunks until the deadline (System.nanoTime). */
    public void method_9892(long finishTimeNano) {
    }

    /** Rebuilds every chunk mesh. */
    public void method_1363() {
    }
}
