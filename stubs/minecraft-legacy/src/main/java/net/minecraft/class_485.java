// Stand-in for the 1.8.9 server list entry (intermediary class_485): name and address.
package net.minecraft;

public class class_485 {
    public String field_1687;

    public class_485(String name, String address, boolean local) {
        this.field_1687 = address;
    }
}
