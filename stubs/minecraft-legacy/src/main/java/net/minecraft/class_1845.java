// Stand-in for the 1.8.9 play network handler (intermediary class_1845): the tab list.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_1845 {
    final List<class_2346> players = new ArrayList<class_2346>();

    public Collection<class_2346> method_9656() {
        return players;
    }
}
