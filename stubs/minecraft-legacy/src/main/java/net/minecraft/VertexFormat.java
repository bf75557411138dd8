// Stand-in for the 1.8.9 vertex format (reached as class_2520.field_11207).
package net.minecraft;

public class VertexFormat {
}
