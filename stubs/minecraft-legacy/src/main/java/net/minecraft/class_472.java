// Stand-in for the 1.8.9 connect screen (intermediary class_472): opened, it connects to its server entry at once
// (the stand-in server lets everyone in) and closes.
package net.minecraft;

public class class_472 extends class_388 {
    private final class_485 entry;

    public class_472(class_388 parent, class_1600 client, class_485 entry) {
        this.entry = entry;
    }

    @Override
    public void method_1044() {
        System.out.println("[host] connecting to " + entry.field_1687);
        field_1229.connect(entry);
    }
}
