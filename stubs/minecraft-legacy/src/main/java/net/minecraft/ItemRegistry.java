// Stand-in for the 1.8.9 item registry (reached as class_1069.field_6973): items by identifier and back.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class ItemRegistry {
    private final Map<class_1653, class_1069> items = new HashMap<class_1653, class_1069>();
    private final Map<class_1069, class_1653> ids = new HashMap<class_1069, class_1653>();

    /** The item registered under the id, made on first use. */
    synchronized class_1069 item(String id) {
        class_1653 key = new class_1653(id);
        class_1069 item = items.get(key);
        if (item == null) {
            item = new class_1069();
            items.put(key, item);
            ids.put(item, key);
        }
        return item;
    }

    /** The identifier of an item, or null. */
    public synchronized Object method_10555(Object item) {
        return ids.get(item);
    }
}
