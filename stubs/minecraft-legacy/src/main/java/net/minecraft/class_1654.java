// Stand-in for the 1.8.9 resource manager (intermediary class_1654): where reload listeners read resources from.
package net.minecraft;

public interface class_1654 {
}
