// Stand-in for the 1.8.9 button (intermediary class_356): id, label, bounds, active and visible flags.
package net.minecraft;

public class class_356 {
    public int field_1049;
    public int field_1050;
    public int field_1051;
    public int field_1052;
    public String field_1053;
    public int field_1054;
    public boolean field_1055 = true;
    public boolean field_1056 = true;
    protected boolean field_5056;

    public class_356(int id, int x, int y, String text) {
        this(id, x, y, 200, 20, text);
    }

    public class_356(int id, int x, int y, int width, int height, String text) {
        field_1054 = id;
        field_1051 = x;
        field_1052 = y;
        field_1049 = width;
        field_1050 = height;
        field_1053 = text;
    }

    /** Draws the button: its label through the client's font. */
    public void method_891(class_1600 client, int mouseX, int mouseY) {
        if (field_1056) {
            field_5056 = mouseX >= field_1051 && mouseY >= field_1052
                    && mouseX < field_1051 + field_1049 && mouseY < field_1052 + field_1050;
            client.field_3814.method_4247(field_1053, field_1051 + (field_1049 - client.field_3814.method_954(field_1053)) / 2,
                    field_1052 + (field_1050 - 8) / 2, field_1055 ? 0xE0E0E0 : 0xA0A0A0);
            method_893(client, mouseX, mouseY);
        }
    }

    /** Drag handling after drawing; plain buttons have none. */
    protected void method_893(class_1600 client, int mouseX, int mouseY) {
    }
}
