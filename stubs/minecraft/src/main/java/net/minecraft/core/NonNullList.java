// Stand-in for the game's NonNullList: a fixed-size list with a default element.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;

    private NonNullList(List<E> items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] items = new Object[size];
        Arrays.fill(items, fill);
        return new NonNullList<>(Arrays.asList((E[]) items));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    /**
     * Null is stored here too, whereas the game's list rejects null both here and as the withSize
     * fill.
     */
    @Override
    public E set(int index, E value) {
        return items.set(index, value);
    }

    @Override
    public int size() {
        return items.size();
    }
}
