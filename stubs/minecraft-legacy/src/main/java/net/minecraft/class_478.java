// Stand-in for the 1.8.9 client world (intermediary class_478): its players and entities; it holds no blocks,
// so a ray trace never hits.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_478 {
    public final List<class_988> field_4544 = new ArrayList<class_988>();
    final List<class_864> entities = new ArrayList<class_864>();

    public class_234 method_3615(class_236 from, class_236 to, boolean liquids, boolean ignoreNoBox, boolean lastUncollidable) {
        return null;
    }

    public class_864 method_2133(int id) {
        for (class_864 entity : entities) {
            if (entity.method_8365() == id) {
                return entity;
            }
        }
        return null;
    }
}
