// Stand-in for the 1.8.9 login success packet (intermediary class_2074).
package net.minecraft;

public class class_2074 {
}
