// Stand-in for the game's ItemStack: some number of one item.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.tags.TagKey;

import java.util.HashMap;
import java.util.Map;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return count <= 0 || item == Items.AIR;
    }

    public int getCount() {
        return count;
    }

    /** The stand-in's items wear no damage. */
    public int getDamageValue() {
        return 0;
    }

    public int getMaxDamage() {
        return 0;
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public boolean is(Item other) {
        return item == other;
    }

    public boolean is(TagKey<Item> tag) {
        return tag.contains(item);
    }

    /** The stack's component of that type (the stand-in's items carry only those set on them). */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }
}
