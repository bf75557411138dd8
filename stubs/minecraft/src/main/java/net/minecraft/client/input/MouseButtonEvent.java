// Stand-in for the game's MouseButtonEvent: a click at x, y with a GLFW button number (0 left, 1 right).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
