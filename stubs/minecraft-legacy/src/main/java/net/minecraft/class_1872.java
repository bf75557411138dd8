// Stand-in for the 1.8.9 post-processing shader chain (intermediary class_1872).
package net.minecraft;

public class class_1872 {
}
