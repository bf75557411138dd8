package net.landavan.welmebex.qol.modules;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.QolConfig;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.landavan.welmebex.qol.ui.ItemPickerScreen;
import net.landavan.welmebex.qol.ui.Theme;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * A customizable row of item counters: arrows, water, lava, golden apples and anything else you pick yourself.
 *
 * One settings row opens the picker.
 */
public final class ItemSlots extends HudModule {
    private static final int SLOT = 20;
    private static final int GAP = 2;

    private final Setting.Mode layout = add(new Setting.Mode("layout", "Layout", 0, "Row", "Column"));
    private final Setting.Mode style = add(new Setting.Mode("style", "Slot style", 0, "Slots", "Plain"));
    private final Setting.Mode none = add(new Setting.Mode("none", "When you have none", 0,
            "Dimmed", "Red", "Hidden"));
    private final Setting.Slider warn = add(new Setting.Slider("warn", "Warn at or below", 0, 64, 1, 0, ""));

    /** The picked keys, in the order they are shown. Keys the game does not know are dropped on rebuild. */
    private final List<String> keys = new ArrayList<>(List.of(ItemCatalog.DEFAULTS));

    /** The resolved ways of counting, in key order, rebuilt whenever the keys change. */
    private final List<ItemCatalog.Def> defs = new ArrayList<>();

    /** What the player carries, counted on the last tick, one per counter. */
    private int[] counts = new int[0];

    /** The slots that are actually drawn this frame. */
    private final List<Integer> shown = new ArrayList<>();
    private final List<Integer> shownCounts = new ArrayList<>();

    public ItemSlots() {
        super("item_slots", "Item Slots",
                "A row of item counters you choose yourself: arrows, buckets, golden apples, pearls and more.",
                Category.PVP, "IS", false, 0.500F, 0.810F);

        // The picker button leads the module's own settings.
        Setting.Action choose = new Setting.Action("items", "Items shown",
                () -> "Choose items (" + keys.size() + ")", this::openPicker);
        // Index 0 puts the picker row before the layout and style settings.
        settings.add(0, choose);

        // Resolves the default keys so defs matches keys from the start.
        rebuild();
    }

    private void openPicker() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreenAndShow(new ItemPickerScreen(mc.gui.screen(), this));
    }

    /** Rebuilds the counters after the keys changed, dropping any key the game no longer knows. */
    private void rebuild() {
        defs.clear();
        // removeIf visits keys in order, so defs gets one entry per surviving key at the same
        // index.
        keys.removeIf(key -> {
            ItemCatalog.Def def = ItemCatalog.resolve(key);
            if (def == null) return true;
            defs.add(def);
            return false;
        });
    }

    /** The picked keys. Change them through the methods below. */
    public List<String> keys() {
        return keys;
    }

    /** The counter for the slot at this position, null while there is no such slot. */
    public ItemCatalog.Def def(int index) {
        return index >= 0 && index < defs.size() ? defs.get(index) : null;
    }

    /** Whether the key is already shown. */
    public boolean has(String key) {
        return keys.contains(key);
    }

    public void toggle(String key) {
        if (keys.remove(key)) {
            rebuild();
        } else if (keys.size() < 24 && ItemCatalog.resolve(key) != null) {
            keys.add(key);
            rebuild();
        }
        // Marked dirty even when neither branch changed anything.
        QolConfig.markDirty();
    }

    public void remove(int index) {
        if (index >= 0 && index < keys.size()) {
            keys.remove(index);
            rebuild();
            QolConfig.markDirty();
        }
    }

    public void move(int index, int by) {
        int to = index + by;
        // Both ends must be inside the list, e.g. moving the first key by -1 does nothing.
        if (index < 0 || index >= keys.size() || to < 0 || to >= keys.size()) return;
        String key = keys.remove(index);
        keys.add(to, key);
        rebuild();
        QolConfig.markDirty();
    }

    // Saved with the module rather than as a plain setting, a list of keys is not a scalar

    @Override
    public void saveExtra(JsonObject json) {
        JsonArray array = new JsonArray();
        keys.forEach(array::add);
        json.add("items", array);
    }

    @Override
    public void loadExtra(JsonObject json) {
        JsonElement e = json.get("items");
        // A missing or malformed entry keeps the current keys, which start as the defaults.
        if (e == null || !e.isJsonArray()) return;
        keys.clear();
        for (JsonElement item : e.getAsJsonArray()) {
            // Non-primitive entries are skipped and at most 24 are read; unknown keys are then
            // dropped by rebuild.
            if (item.isJsonPrimitive() && keys.size() < 24) keys.add(item.getAsString());
        }
        rebuild();
    }

    @Override
    public void tick(Minecraft mc) {
        if (mc.player == null) return;
        int n = defs.size();
        // Reallocated when the number of counters changed, otherwise zeroed before recounting.
        if (counts.length != n) counts = new int[n];
        else Arrays.fill(counts, 0);
        Inventory inv = mc.player.getInventory();
        for (int i = 0, size = inv.getContainerSize(); i < size; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            for (int k = 0; k < n; k++) {
                // A stack is added to every counter it matches, e.g. a golden apple counts toward
                // both "golden_apples" and a separate golden apple counter.
                if (defs.get(k).match().test(stack)) counts[k] += stack.getCount();
            }
        }
    }

    private void collect(boolean preview) {
        shown.clear();
        shownCounts.clear();
        for (int k = 0; k < defs.size(); k++) {
            // After a rebuild counts can be a tick behind defs, so missing entries read as zero.
            int count = k < counts.length ? counts[k] : 0;
            // Mode 2 is "Hidden", so counters at zero are left out.
            if (count == 0 && none.index == 2) continue;
            shown.add(k);
            shownCounts.add(count);
        }
        if (shown.isEmpty() && preview) {
            // Sample counts for up to five counters: 8, 11, 14, 17, 20.
            for (int k = 0; k < Math.min(defs.size(), 5); k++) {
                shown.add(k);
                shownCounts.add(8 + k * 3);
            }
        }
    }

    /** Counts are shown constantly and they are small, so they are formatted once each, not once per frame. */
    private static final String[] NUMBERS = new String[1000];

    private static String number(int count) {
        // Only 0 to 999 are cached; other values are formatted each time.
        if (count < 0 || count >= NUMBERS.length) return String.valueOf(count);
        String s = NUMBERS[count];
        if (s == null) NUMBERS[count] = s = String.valueOf(count);
        return s;
    }

    @Override
    public int width(Draw d, boolean preview) {
        // collect runs only here, so height and draw rely on width being called first in the same
        // frame.
        collect(preview);
        int n = shown.size();
        if (n == 0) return 0;
        // A row of n slots plus gaps and a 2 pixel margin on each side, e.g. 5 slots give 5*20 +
        // 4*2 + 4 = 112.
        return layout.index == 0 ? n * SLOT + (n - 1) * GAP + 4 : SLOT + 4;
    }

    @Override
    public int height(Draw d, boolean preview) {
        int n = shown.size();
        if (n == 0) return 0;
        return layout.index == 0 ? SLOT + 4 : n * SLOT + (n - 1) * GAP + 4;
    }

    @Override
    public void draw(Draw d, boolean preview) {
        int n = shown.size();
        if (n == 0) return;
        boolean row = layout.index == 0;
        boolean framed = style.index == 0;
        // The plate is only drawn in the framed style.
        if (background.value && framed) plate(d, 0, 0, width(d, preview), height(d, preview), 5);

        long now = System.currentTimeMillis();
        for (int i = 0; i < n; i++) {
            int k = shown.get(i);
            int count = shownCounts.get(i);
            ItemCatalog.Def def = defs.get(k);
            int x = row ? 2 + i * (SLOT + GAP) : 2;
            int y = row ? 2 : 2 + i * (SLOT + GAP);
            boolean empty = count == 0;
            // A warning level of 0 turns warnings off; an empty counter alarms only in the "Red"
            // mode.
            boolean warned = warn.value > 0 && count <= warn.value;
            boolean alarm = (empty && none.index == 1) || (warned && !empty);

            if (framed) {
                // Pulses between the soft frame and red, one cycle about every 1005 ms (2π times
                // 160).
                int frame = alarm ? Theme.mix(0x60FFFFFF, 0xFFFF3030, 0.5f + 0.5f * (float) Math.sin(now / 160.0)) : 0x30FFFFFF;
                d.rrect(x, y, SLOT, SLOT, 4, frame);
                d.rrect(x + 1, y + 1, SLOT - 2, SLOT - 2, 3, alarm ? 0xC0401010 : 0xA0101216);
            }
            ItemStack stack = ItemCatalog.stack(def.icon());
            if (stack != null) d.item(stack, x + 2, y + 2);
            // Dims the icon of an item you have none of.
            if (empty && none.index == 0) d.fill(x + 2, y + 2, 16, 16, 0x9910121A);

            String text = number(count);
            int color = alarm ? 0xFFF87171 : empty ? 0xFF8C92A2 : 0xFFF2F3F5;
            // Right aligned against the slot's bottom right corner, where the game draws stack
            // counts.
            d.textShadow(text, x + SLOT - 2 - d.width(text), y + SLOT - 10, color);
        }
    }
}
