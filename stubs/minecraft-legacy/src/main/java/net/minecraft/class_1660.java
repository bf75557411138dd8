// Stand-in for the 1.8.9 reloadable resource manager (intermediary class_1660): method_5886 installs packs and method_5918
// tells each listener; both are the names the mods' mixin targets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1660 implements class_1654 {
    final List<class_1655> packs = new ArrayList<class_1655>();
    private final List<class_286> listeners;

    public class_1660(List<class_286> listeners) {
        this.listeners = listeners;
    }

    public void method_5886(List<class_1655> packs) {
        List<class_1655> installed = new ArrayList<class_1655>(packs);
        this.packs.clear();
        this.packs.addAll(installed);
        method_5918();
    }

    private void method_5918() {
        for (class_286 listener : listeners) {
            listener.method_5895(this);
        }
    }
}
