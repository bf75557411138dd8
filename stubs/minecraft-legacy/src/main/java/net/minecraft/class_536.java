// Stand-in for the 1.8.9 frustum (intermediary class_536).
package net.minecraft;

public class class_536 {
}
