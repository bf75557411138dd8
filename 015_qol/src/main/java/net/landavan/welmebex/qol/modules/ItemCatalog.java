package net.landavan.welmebex.qol.modules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

/**
 * The items the overlay can track and the full list of items to pick from.
 *
 * Item names are the client's own translations.
 */
public final class ItemCatalog {
    private ItemCatalog() {}

    /** A way of counting something in the inventory, resolved from a saved key. */
    public record Def(String key, String label, Predicate<ItemStack> match, Item icon) {}

    /** One entry of the item list. */
    public record Listed(Item item, String key, String name, String lower) {}

    // The keys, all plain data

    /** A quick selection of commonly tracked keys. */
    public static final String[] QUICK = {
            "arrows", "minecraft:water_bucket", "minecraft:lava_bucket", "golden_apples",
            "minecraft:ender_pearl", "healing_pots", "minecraft:totem_of_undying", "minecraft:end_crystal",
            "minecraft:obsidian", "minecraft:cobweb", "minecraft:wind_charge", "minecraft:respawn_anchor",
            "minecraft:glowstone", "minecraft:flint_and_steel", "minecraft:cooked_beef",
            "minecraft:experience_bottle", "minecraft:snowball", "minecraft:firework_rocket",
            "minecraft:tnt", "minecraft:shield"
    };

    /** What a new overlay starts with. */
    public static final String[] DEFAULTS = {
            "arrows", "minecraft:water_bucket", "minecraft:lava_bucket", "golden_apples", "minecraft:ender_pearl"
    };

    // Resolving a key to a way of counting it

    private static final Map<String, Def> CACHE = new HashMap<>();

    /** A healing or strong healing potion, told apart by the potion, not by the item that looks the same. */
    private static boolean healing(ItemStack s) {
        PotionContents c = s.get(DataComponents.POTION_CONTENTS);
        // No potion contents means not a healing potion.
        return c != null && (c.is(Potions.HEALING) || c.is(Potions.STRONG_HEALING));
    }

    /** The item's translated name. */
    private static String nameOf(Item item) {
        return Component.translatable(item.getDescriptionId()).getString();
    }

    /**
     * Resolves a saved key to a counter, or null if the game does not know it; only hits are
     * cached, so an unknown key is looked up again each time.
     */
    public static Def resolve(String key) {
        Def cached = CACHE.get(key);
        if (cached != null) return cached;
        Def def = switch (key) {
            // Counts every item in the arrows tag, not only the plain arrow.
            case "arrows" -> new Def(key, "Arrows", s -> s.is(ItemTags.ARROWS), Items.ARROW);
            case "golden_apples" -> new Def(key, "Golden Apples",
                    s -> s.is(Items.GOLDEN_APPLE) || s.is(Items.ENCHANTED_GOLDEN_APPLE), Items.GOLDEN_APPLE);
            case "healing_pots" -> new Def(key, "Healing Pots",
                    s -> s.is(Items.SPLASH_POTION) && healing(s), Items.SPLASH_POTION);
            default -> plain(key);
        };
        if (def != null) CACHE.put(key, def);
        return def;
    }

    /** A plain registry item, keyed by its id. */
    private static Def plain(String key) {
        Identifier id = Identifier.tryParse(key);
        // A malformed id or one not in the registry gives null instead of a lookup.
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return null;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // Air can neither be carried nor drawn as an icon, so it is never a counter.
        if (item == Items.AIR) return null;
        return new Def(key, nameOf(item), s -> s.is(item), item);
    }

    // Icons

    private static final Map<Item, ItemStack> STACKS = new HashMap<>();

    /** A cached stack of the item for drawing its icon, null if the item cannot be made into a stack. */
    public static ItemStack stack(Item item) {
        ItemStack stack = STACKS.get(item);
        if (stack != null) return stack;
        try {
            stack = new ItemStack(item);
        } catch (RuntimeException e) {
            return null;
        }
        STACKS.put(item, stack);
        return stack;
    }

    // All items

    private static List<Listed> all;

    /** Every item in the registry except air, sorted by name, built on first use. */
    public static List<Listed> all() {
        // Built once and kept; the names are not refreshed later.
        if (all == null) {
            try {
                List<Listed> list = new ArrayList<>();
                for (Item item : BuiltInRegistries.ITEM) {
                    if (item == Items.AIR) continue;
                    String name = nameOf(item);
                    // The key is the registry id, the same form plain keys use, so a picked entry
                    // resolves through plain.
                    list.add(new Listed(item, BuiltInRegistries.ITEM.getKey(item).toString(), name,
                            name.toLowerCase(Locale.ROOT)));
                }
                // Sorted by the lower cased name so capitalisation does not split the order.
                list.sort(Comparator.comparing(Listed::lower));
                all = list;
            } catch (RuntimeException e) {
                // Falls back to an empty list rather than crashing.
                all = List.of();
            }
        }
        return all;
    }
}
