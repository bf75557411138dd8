// Stand-in for the game's Registry: registered values by id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Registry<T> implements Iterable<T> {
    private final Map<T, Identifier> keys = new IdentityHashMap<>();
    private final Map<Identifier, T> byId = new LinkedHashMap<>();

    public <V extends T> V register(Identifier id, V value) {
        keys.put(value, id);
        byId.put(id, value);
        return value;
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }

    /**
     * An unknown id gives null here, whereas the game's item registry falls back to its default,
     * air.
     */
    public T getValue(Identifier id) {
        return byId.get(id);
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
