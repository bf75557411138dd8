// Stand-in for the 1.8.9 tab-list HUD (intermediary class_2308): the name shown for an entry.
package net.minecraft;

public class class_2308 {
    public String method_9523(class_2346 entry) {
        return entry.method_9671().getName();
    }
}
