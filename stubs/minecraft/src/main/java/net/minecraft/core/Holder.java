// Stand-in for the game's Holder: a reference to a registered value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    /** The id it is registered under, as text. */
    default String getRegisteredName() {
        return String.valueOf(value());
    }
}
