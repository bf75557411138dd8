// Stand-in for the 1.8.9 vertex buffer (intermediary class_520): vertices are taken and dropped.
package net.minecraft;

public class class_520 {
    public void method_9737(int mode, VertexFormat format) {
    }

    public class_520 method_9742(double x, double y, double z) {
        return this;
    }

    public class_520 method_9731(float red, float green, float blue, float alpha) {
        return this;
    }

    public void method_9750() {
    }
}
