// Stand-in for the 1.8.9 vector (intermediary class_236).
package net.minecraft;

public class class_236 {
    private final double x;
    private final double y;
    private final double z;

    public class_236(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_620(class_236 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
