// Stand-in for the 1.8.9 title screen (intermediary class_624).
package net.minecraft;

public class class_624 extends class_388 {
}
