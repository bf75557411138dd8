// Stand-in for the 1.8.9 chat HUD (intermediary class_357): an added line goes to stdout as "[chat] ...".
package net.minecraft;

public class class_357 {
    public void method_6691(class_1982 text) {
        System.out.println("[chat] " + text);
    }
}
