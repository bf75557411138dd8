// Stand-in for the game's KeyMapping: a named key binding in a category; presses are counted until consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private int clickCount;
    private InputConstants.Key key;
    private boolean down;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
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

    public KeyMapping(String name, InputConstants.Type type, int defaultKey, Category category) {
        this(name, defaultKey, category);
        this.key = new InputConstants.Key(type, defaultKey);
    }

    /** The key it is bound to now. */
    private InputConstants.Key key() {
        return key != null ? key : getDefaultKey();
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** Rebuilds the game's key-to-mapping table after a change (the stand-in looks keys up on each press). */
    public static void resetMapping() {
    }

    public boolean isUnbound() {
        return key().getValue() < 0;
    }

    public boolean matches(KeyEvent event) {
        return key().getType() == InputConstants.Type.KEYSYM && key().getValue() == event.key();
    }

    public boolean matches(InputConstants.Key other) {
        return key().equals(other);
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public String saveString() {
        return key().getName();
    }

    public Component getTranslatedKeyMessage() {
        return key().getDisplayName();
    }
}
