// Stand-in for the 1.8.9 texture manager (intermediary class_1532, reached as class_1600.method_5570()): registers
// dynamic textures under numbered ids; binding and deleting do nothing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1532 {
    private final Map<class_1653, class_1636> textures = new HashMap<class_1653, class_1636>();
    private final Map<String, Integer> counters = new HashMap<String, Integer>();

    public class_1653 method_5851(String name, class_1636 texture) {
        Integer count = counters.get(name);
        int next = count == null ? 1 : count + 1;
        counters.put(name, next);
        class_1653 id = new class_1653("dynamic/" + name + "_" + next);
        textures.put(id, texture);
        return id;
    }

    public void method_5847(class_1653 id) {
    }

    public void method_7015(class_1653 id) {
        textures.remove(id);
    }
}
