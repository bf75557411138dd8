// Stand-in for the 1.8.9 vertex formats (intermediary class_2520): position with colour.
package net.minecraft;

public class class_2520 {
    public static final VertexFormat field_11207 = new VertexFormat();
}
