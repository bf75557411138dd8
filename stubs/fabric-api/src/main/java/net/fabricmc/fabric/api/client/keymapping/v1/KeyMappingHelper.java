// Stand-in for Fabric API's KeyMappingHelper: the mods' key bindings.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

import java.util.ArrayList;
import java.util.List;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** The mappings registered so far. */
    public static List<KeyMapping> mappings() {
        return MAPPINGS;
    }

    /** The key the mapping is bound to now. */
    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return InputConstants.getKey(mapping.saveString());
    }
}
