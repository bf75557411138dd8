// Stand-in for the 1.8.9 entity render dispatcher (intermediary class_550): camera yaw and pitch, and rendering
// one entity, which draws nothing.
package net.minecraft;

public class class_550 {
    public float field_2102;
    public float field_2103;

    public boolean method_6914(class_864 entity, float tickDelta) {
        return true;
    }
}
