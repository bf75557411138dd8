// Stand-in for the 1.8.9 framebuffer (intermediary class_1862).
package net.minecraft;

public class class_1862 {
}
