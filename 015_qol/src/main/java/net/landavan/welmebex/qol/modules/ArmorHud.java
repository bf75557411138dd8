/*
 * HUD element that shows worn armor, and optionally the main-hand item, with remaining durability
 * as a colored bar and a points or percent label. collect fills the shared stacks buffer and count
 * from the player's equipment, and width calls it. height and drawList read that buffer without
 * refreshing it, and drawSlots refreshes it only through width when the background is on. So width
 * must run before the others in a frame for them to see current items. The slot layouts draw
 * framed squares in a row or a column, with faint outline sprites for empty slots; the list layout
 * draws only real items.
 */
package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.landavan.welmebex.qol.ui.Theme;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class ArmorHud extends HudModule {
    /**
     * The order matters: position i here matches EMPTY[i], which drawSlots uses as the outline
     * sprite for an empty slot at position i.
     */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final Identifier[] EMPTY = {
            Identifier.withDefaultNamespace("container/slot/helmet"),
            Identifier.withDefaultNamespace("container/slot/chestplate"),
            Identifier.withDefaultNamespace("container/slot/leggings"),
            Identifier.withDefaultNamespace("container/slot/boots")};
    /**
     * SLOT is the square size of one slot, GAP the space between slots, ROW the height of one list
     * entry, and LIST_WIDTH the fixed width of the list.
     */
    private static final int SLOT = 20, GAP = 2, ROW = 18, LIST_WIDTH = 50;

    private final Setting.Mode layout = add(new Setting.Mode("layout", "Layout", 0,
            "Slots row", "Slots column", "List"));
    private final Setting.Mode show = add(new Setting.Mode("show", "Durability as", 1,
            "Points", "Percent", "Bar only"));
    private final Setting.Bool hand = add(new Setting.Bool("hand", "Held item", false));
    private final Setting.Bool emptySlots = add(new Setting.Bool("empty_slots", "Show empty slots", true));
    /**
     * Compared against the durability fraction times 100, so the value acts as a percentage; an
     * item below it pulses red in the slot layouts.
     */
    private final Setting.Slider warnBelow = add(new Setting.Slider("warn_below", "Warn below", 0, 50, 5, 15, " %"));

    /**
     * Holds up to four armor entries plus the held item. count tells how many leading entries are
     * valid, and a null entry stands for an empty armor slot kept for display.
     */
    private final ItemStack[] stacks = new ItemStack[5];
    private int count;

    public ArmorHud() {
        super("armor", "Armor Status", "Your armor in four small slots with durability, and a warning when it runs low.",
                Category.PVP, "AR", false, 0.996f, 0.5f);
    }

    private boolean slots() {
        return layout.index != 2;
    }

    /**
     * Empty armor slots are kept as null only in slot layouts, and only when the setting is on or
     * in preview; the list layout never keeps them. Without a player every armor slot reads as
     * empty, so count is 4 in a slot layout that keeps empties and 0 otherwise. The held item is
     * appended only when a player exists and the stack is non-empty.
     */
    private void collect(boolean preview) {
        count = 0;
        Minecraft mc = Minecraft.getInstance();
        boolean keepEmpty = slots() && (emptySlots.value || preview);
        for (EquipmentSlot slot : ARMOR) {
            ItemStack stack = mc.player == null ? ItemStack.EMPTY : mc.player.getItemBySlot(slot);
            if (!stack.isEmpty() || keepEmpty) stacks[count++] = stack.isEmpty() ? null : stack;
        }
        if (hand.value && mc.player != null) {
            ItemStack stack = mc.player.getItemBySlot(EquipmentSlot.MAINHAND);
            if (!stack.isEmpty()) stacks[count++] = stack;
        }
    }

    /**
     * Counts real items among the first count entries and skips null placeholders.
     */
    private int filled() {
        int n = 0;
        for (int i = 0; i < count; i++) if (stacks[i] != null) n++;
        return n;
    }

    @Override
    public int width(Draw d, boolean preview) {
        collect(preview);
        // A slot layout with no entries takes no space. A list with no items takes no space
        // outside preview but keeps its size in preview, where it shows placeholder rows.
        if (slots() ? count == 0 : filled() == 0 && !preview) return 0;
        return switch (layout.index) {
            // For example, four slots give 4*20 + 3*2 + 4 = 90, where the 4 is the 2-pixel margin
            // on each side that matches the x offset of 2 in drawSlots.
            case 0 -> count * SLOT + (count - 1) * GAP + 4;
            // A column is one slot plus its margins (24), plus 30 for the side label unless
            // durability is shown as a bar only.
            case 1 -> 24 + (show.index == 2 ? 0 : 30);
            default -> LIST_WIDTH;
        };
    }

    @Override
    public int height(Draw d, boolean preview) {
        // Unlike width, this does not call collect; it relies on the count left by the last
        // collect.
        if (count == 0 && (slots() || !preview)) return 0;
        return switch (layout.index) {
            // The slot plus its margins, plus 9 for the scaled label under each slot unless
            // durability is shown as a bar only.
            case 0 -> 24 + (show.index == 2 ? 0 : 9);
            case 1 -> count * SLOT + (count - 1) * GAP + 4;
            // With no items the list uses four placeholder rows, matching drawList. Otherwise
            // three items give 3*18 + 2 = 56.
            default -> Math.max(1, filled() == 0 ? 4 : filled()) * ROW + 2;
        };
    }

    @Override
    public void draw(Draw d, boolean preview) {
        if (slots()) drawSlots(d, preview);
        else drawList(d);
    }

    private void drawSlots(Draw d, boolean preview) {
        boolean row = layout.index == 0;
        // Calling width here re-runs collect, so the loop below sees a fresh buffer whenever the
        // background is drawn.
        if (background.value) plate(d, 0, 0, width(d, preview), height(d, preview), 5);
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            int x = row ? 2 + i * (SLOT + GAP) : 2;
            int y = row ? 2 : 2 + i * (SLOT + GAP);
            ItemStack stack = stacks[i];
            float fraction = fraction(stack, preview, i);
            // Items without durability have a negative fraction and never warn. For example, with
            // warnBelow 15 and 40 of 300 points left, the fraction is 0.133, and 13.3 < 15, so the
            // slot warns.
            boolean low = stack != null && fraction >= 0 && fraction * 100f < warnBelow.value;
            // The sine moves the blend weight between 0 and 1, so the frame pulses between faint
            // white and red. now/160 gives a period of about one second.
            int frame = low ? Theme.mix(0x60FFFFFF, 0xFFFF3030, 0.5f + 0.5f * (float) Math.sin(now / 160.0)) : 0x30FFFFFF;
            d.rrect(x, y, SLOT, SLOT, 4, frame);
            d.rrect(x + 1, y + 1, SLOT - 2, SLOT - 2, 3, low ? 0xC0401010 : 0xA0101216);
            if (stack == null) {
                // EMPTY only has sprites for the four armor positions.
                if (i < EMPTY.length) d.sprite(EMPTY[i], x + 2, y + 2, 16, 16, 0x59FFFFFF);
            } else {
                d.item(stack, x + 2, y + 1);
                if (fraction >= 0) {
                    // The bar is 14 wide, and Math.max keeps at least one colored pixel: fraction
                    // 0.03 gives 14*0.03 = 0.42, which rounds to 0, so 1 pixel is drawn.
                    int bw = SLOT - 6;
                    d.fill(x + 3, y + SLOT - 4, bw, 2, 0xFF000000);
                    d.fill(x + 3, y + SLOT - 4, Math.max(1, Math.round(bw * fraction)), 2, color(fraction));
                } else if (stack.getCount() > 1) {
                    String n = String.valueOf(stack.getCount());
                    // Right-aligns the stack count at 0.6 scale inside the slot, for stackable
                    // items that have no durability.
                    d.textScaled(n, x + SLOT - 2 - d.width(n) * 0.6f, y + SLOT - 7, 0xFFF2F3F5, 0.6f);
                }
            }
            if (show.index == 2 || stack == null || fraction < 0) continue;
            String label = label(stack, fraction, preview);
            if (row) d.textScaled(label, x + (SLOT - d.width(label) * 0.6f) / 2f, y + SLOT + 2, color(fraction), 0.6f);
            else d.textShadow(label, x + SLOT + 4, y + 6, color(fraction));
        }
    }

    /**
     * Returns remaining durability as a fraction from 0 to 1, or -1 when there is no stack or the
     * item can't take damage. For example, max 363 with damage 90 gives 273/363, about 0.75.
     */
    private static float fraction(ItemStack stack, boolean preview, int index) {
        if (stack == null) return -1f;
        if (stack.isDamageableItem() && stack.getMaxDamage() > 0)
            return (float) (stack.getMaxDamage() - stack.getDamageValue()) / stack.getMaxDamage();
        return -1f;
    }

    private String label(ItemStack stack, float fraction, boolean preview) {
        // Points mode shows the remaining points. Other modes get a rounded percent, and drawSlots
        // never asks for a label in bar-only mode.
        if (show.index == 0) return String.valueOf(stack.getMaxDamage() - stack.getDamageValue());
        return Math.round(fraction * 100) + "%";
    }

    /**
     * Blends from red to yellow over 0 to 0.5 and from yellow to green over 0.5 to 1. For example,
     * fraction 0.75 gives a weight of (0.75-0.5)*2 = 0.5 between yellow and green.
     */
    private static int color(float fraction) {
        return fraction > 0.5f ? Theme.mix(0xFFFACC15, 0xFF4ADE80, (fraction - 0.5f) * 2f)
                : Theme.mix(0xFFF87171, 0xFFFACC15, fraction * 2f);
    }

    private void drawList(Draw d) {
        int n = filled();
        // With no items, four placeholder rows that read 100% are drawn, matching the row count
        // used by height.
        int rows = n == 0 ? 4 : n;
        if (background.value) plate(d, 0, 0, LIST_WIDTH, rows * ROW + 2, 4);
        if (n == 0) {
            for (int i = 0; i < rows; i++) {
                d.rrect(3, 1 + i * ROW + 2, 14, 14, 3, 0x40FFFFFF);
                d.textShadow("100%", 22, 1 + i * ROW + 5, accent.argb());
            }
            return;
        }
        // r counts the rows actually drawn, separately from i, so skipped entries leave no gap.
        int r = 0;
        for (int i = 0; i < count; i++) {
            ItemStack stack = stacks[i];
            if (stack == null) continue;
            int y = 1 + (r++) * ROW;
            d.item(stack, 2, y + 1);
            float fraction = fraction(stack, false, i);
            if (fraction >= 0) d.textShadow(show.index == 0
                            ? String.valueOf(stack.getMaxDamage() - stack.getDamageValue()) : Math.round(fraction * 100) + "%",
                    22, y + 5, color(fraction));
            else if (stack.getCount() > 1) d.textShadow("x" + stack.getCount(), 22, y + 5, 0xFFF2F3F5);
        }
    }
}
