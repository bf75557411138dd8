// Stand-in for the 1.8.9 pause menu (intermediary class_385).
package net.minecraft;

public class class_385 extends class_388 {
}
