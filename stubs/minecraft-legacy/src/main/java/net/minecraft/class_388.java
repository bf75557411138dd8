// Stand-in for the 1.8.9 screen (intermediary class_388): size, buttons, and the input and draw hooks a screen
// overrides. A left click on an active button calls method_1027; Escape closes the screen. Drawing ends and a click
// starts with what the mods' mixins add there.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_388 {
    public class_1600 field_1229;
    public int field_1230;
    public int field_1231;
    protected List<class_356> field_1232 = new ArrayList<class_356>();

    /** Called when the screen opens or is resized. */
    public void method_1044() {
    }

    /** Called when the screen closes. */
    public void method_1030() {
    }

    public void method_1025(int mouseX, int mouseY, float delta) {
        for (class_356 button : field_1232) {
            button.method_891(field_1229, mouseX, mouseY);
        }
        MixinCalls.screenRendered(mouseX, mouseY);
    }

    protected void method_1026(int mouseX, int mouseY, int button) {
        if (MixinCalls.screenClicked(this, mouseX, mouseY, button) || button != 0) {
            return;
        }
        for (class_356 b : new ArrayList<class_356>(field_1232)) {
            if (b.field_1055 && b.field_1056 && mouseX >= b.field_1051 && mouseY >= b.field_1052
                    && mouseX < b.field_1051 + b.field_1049 && mouseY < b.field_1052 + b.field_1050) {
                method_1027(b);
            }
        }
    }

    protected void method_1032(int mouseX, int mouseY, int state) {
    }

    protected void method_4259(int mouseX, int mouseY, int button, long timeSinceLastClick) {
    }

    /** Mouse input beyond clicks (the wheel); nothing by default. */
    public void method_1035() {
    }

    protected void method_1024(char character, int keyCode) {
        if (keyCode == 1) {
            field_1229.method_2928(null);
        }
    }

    /** Whether the screen pauses a singleplayer game. */
    public boolean method_1037() {
        return true;
    }

    /** The clipboard text; the stand-in has no clipboard. */
    public static String method_1038() {
        return "";
    }

    /** Whether Control is held; the stand-in has no keyboard. */
    public static boolean method_1041() {
        return false;
    }

    protected void method_1027(class_356 button) {
    }
}
