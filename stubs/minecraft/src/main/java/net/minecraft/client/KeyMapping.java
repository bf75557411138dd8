// Stand-in for the game's KeyMapping: a named key binding in a category; presses are counted until consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    /** The key it is bound to (its default: the stand-in has no controls menu). */
    public InputConstants.Key getDefaultKey() {
        return new InputConstants.Key(defaultKey);
    }

    /** Host side of a key press. */
    public void press() {
        clickCount++;
    }

    /** True once per press made since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
