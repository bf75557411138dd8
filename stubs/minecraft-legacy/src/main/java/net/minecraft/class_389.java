// Stand-in for the 1.8.9 scaled resolution (intermediary class_389): the largest GUI scale that keeps at least
// 320x240 units, and the window size in those units.
package net.minecraft;

public class class_389 {
    private final int scale;
    private final double width;
    private final double height;

    public class_389(class_1600 client) {
        int s = 1;
        while (client.field_3801 / (s + 1) >= 320 && client.field_3802 / (s + 1) >= 240) {
            s++;
        }
        scale = s;
        width = Math.ceil((double) client.field_3801 / s);
        height = Math.ceil((double) client.field_3802 / s);
    }

    public double method_1047() {
        return width;
    }

    public double method_1048() {
        return height;
    }

    public int method_1049() {
        return scale;
    }
}
