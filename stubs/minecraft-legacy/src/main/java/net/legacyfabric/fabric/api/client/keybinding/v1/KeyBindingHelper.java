// Stand-in for the Legacy Fabric API key binding helper: adds a mod's key to the game options' key list.
package net.legacyfabric.fabric.api.client.keybinding.v1;

import net.minecraft.class_1600;
import net.minecraft.class_327;

public final class KeyBindingHelper {
    public static class_327 registerKeyBinding(class_327 key) {
        class_1600.method_2965().field_3823.keys.add(key);
        return key;
    }
}
