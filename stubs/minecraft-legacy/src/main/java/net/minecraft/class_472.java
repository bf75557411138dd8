// Stand-in for the 1.8.9 connect screen (intermediary class_472): it takes the server entry to connect to.
package net.minecraft;

public class class_472 extends class_388 {
    private final class_388 parent;
    private final class_485 entry;

    public class_472(class_388 parent, class_1600 client, class_485 entry) {
        this.parent = parent;
        this.entry = entry;
    }
}
