// Stand-in for the 1.8.9 sprite atlas texture (intermediary class_1533): its stitched sprites and base path;
// method_7005 (loading it) is the name the mods' mixin targets; the stand-in stitches and uploads nothing.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1533 {
    private final Map<String, class_1639> field_6559;
    private final String field_6016;

    public class_1533(String basePath, Map<String, class_1639> sprites) {
        this.field_6016 = basePath;
        this.field_6559 = new HashMap<String, class_1639>(sprites);
    }

    public void method_7005(class_1654 manager) {
    }
}
