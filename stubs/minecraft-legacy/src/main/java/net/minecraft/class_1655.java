// Stand-in for the 1.8.9 resource pack (intermediary class_1655): its name and the resource domains it holds.
package net.minecraft;

import java.util.Set;

public interface class_1655 {
    String method_5899();

    Set<String> method_5901();
}
