// Stand-in for the 1.8.9 chat HUD (intermediary class_357): an added line (after what the legacy client's chat-link
// mixin does to it at the start) is kept and goes to stdout as "[chat] ...".
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_357 {
    /** The lines added, oldest first. */
    final List<class_1982> lines = new ArrayList<class_1982>();

    public void method_6691(class_1982 text) {
        text = MixinCalls.chatLine(text);
        lines.add(text);
        System.out.println("[chat] " + text);
    }
}
