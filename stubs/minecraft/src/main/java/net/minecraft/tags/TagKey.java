// Stand-in for the game's TagKey: a named group of registry entries (the stand-in's tags list their members).
package net.minecraft.tags;

import java.util.Set;

public record TagKey<T>(String name, Set<T> values) {
    public boolean contains(T value) {
        return values.contains(value);
    }
}
