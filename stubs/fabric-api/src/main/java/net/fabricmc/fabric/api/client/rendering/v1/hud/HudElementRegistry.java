// Stand-in for Fabric API's HudElementRegistry: the HUD elements by id, drawn in order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** The registered elements, in drawing order. */
    public static Map<Identifier, HudElement> elements() {
        return ELEMENTS;
    }
}
