// Stand-in for the game's Registry: registered values by id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.IdentityHashMap;
import java.util.Map;

public class Registry<T> {
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        keys.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }
}
