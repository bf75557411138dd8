// Stand-in for the game's FontOption: a font variant switch, and the filter that picks providers by the active ones.
package net.minecraft.client.gui.font;

import java.util.Map;
import java.util.Set;

public enum FontOption {
    ;

    /** Required options that must be on or off. */
    public record Filter(Map<FontOption, Boolean> values) {
        public boolean apply(Set<FontOption> active) {
            for (Map.Entry<FontOption, Boolean> value : values.entrySet()) {
                if (active.contains(value.getKey()) != value.getValue()) {
                    return false;
                }
            }
            return true;
        }
    }
}
