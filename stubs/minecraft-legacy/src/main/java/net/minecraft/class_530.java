// Stand-in for the 1.8.9 world renderer (intermediary class_530): the entity-outline framebuffer and shader (none
// here), and rendering entities, uploading chunks and rebuilding them, which draw nothing.
package net.minecraft;

public class class_530 {
    private class_1862 field_10798;
    private class_1872 field_10799;
    private class_2427 field_10823;

    /** Whether the entity outline pass runs. */
    public boolean method_9915() {
        return field_10798 != null && field_10799 != null;
    }

    public void method_9908(class_864 camera, class_536 frustum, float tickDelta) {
    }

    /** Uploads built chunks until the deadline (System.nanoTime). */
    public void method_9892(long finishTimeNano) {
    }

    /** Rebuilds every chunk mesh. */
    public void method_1363() {
    }
}
