// Stand-in for the 1.8.9 server list entry (intermediary class_485): name and address.
package net.minecraft;

public class class_485 {
    public String field_1687;
    private final String name;

    public class_485(String name, String address, boolean local) {
        this.name = name;
        this.field_1687 = address;
    }
}
