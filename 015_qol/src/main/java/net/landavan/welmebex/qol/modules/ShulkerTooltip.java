package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Compat;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * Renders the contents of a shulker box inside the tooltip, as a 9x3 grid of
 * the actual items with their stack sizes, instead of making you place the
 * box or guess from a text summary.
 *
 * The text list of the contents can be hidden while, and only while, the
 * grid is shown instead.
 */
public final class ShulkerTooltip extends net.landavan.welmebex.qol.core.Module {
    /** Slots per row and rows per shulker box, the shape of every box there is. */
    public static final int COLUMNS = 9, ROWS = 3;
    /**
     * Cell size in pixels. The grid measures 162 x 58, counting 2 px of margin above and below.
     */
    private static final int SLOT = 18;
    /** The slot colour used for undyed boxes, #956495. */
    private static final int UNDYED = 0xFF956495;

    // ---- hook state, resolved lazily ---------------------------------------

    private static ShulkerTooltip instance;
    /**
     * The hook state is resolved once. At -1, wanted() turns the module off for good, and the text
     * list is then never hidden either.
     */
    private static int hookState; // 0 unresolved, 1 active, -1 unavailable
    /**
     * This cache is shared by all stacks and is compared by reference. Contents that are equal but
     * are a different object still rebuild the preview.
     */
    private static ItemContainerContents lastContents;
    private static int lastColor;
    private static Preview lastPreview;
    private static ItemStack linesOf;

    private final Setting.Mode show = add(new Setting.Mode("show", "Show the contents", 0,
        "Always", "Hold Shift", "Hide while Shift"));
    private final Setting.Bool tint = add(new Setting.Bool("tint", "Tint the slots in the colour of the box", true));
    private final Setting.Bool hideList = add(new Setting.Bool("hide_list", "Hide the text list of the contents", true));
    private final Setting.Bool empty = add(new Setting.Bool("empty", "Show empty boxes too", false));

    public ShulkerTooltip() {
        super("shulker_tooltip", "Shulker Tooltip",
            "Hover over a shulker box to see what is inside: a 9x3 grid with "
                + "items and stack sizes, in the colour of the box.",
            Category.VISUAL, "SH", false);
        // The static hooks read the most recently constructed module.
        instance = this;
    }

    // ---- hook decisions -----------------------------------------------------

    /** Whether the grid should be shown for this stack. */
    private static boolean wanted(ShulkerTooltip self, ItemStack stack) {
        if (self == null || !self.isEnabled() || hookState < 0) return false;
        if (stack.isEmpty()) return false;
        if (!(stack.getItem() instanceof BlockItem bi) || !(bi.getBlock() instanceof ShulkerBoxBlock)) return false;

        // Left and right Shift, as raw key codes read by Compat.
        boolean shift = Compat.rawKeyDown(225) || Compat.rawKeyDown(229);
        // The indices follow the order of the options declared above: 0 Always, 1 Hold Shift, 2
        // Hide while Shift. Reordering the options changes the behaviour.
        int mode = self.show.index;
        if (mode == 1 && !shift) return false;
        if (mode == 2 && shift) return false;

        ItemContainerContents c = stack.get(DataComponents.CONTAINER);
        // A box whose slots are all empty counts as empty.
        boolean filled = c != null && c.nonEmptyItems().iterator().hasNext();
        return filled || self.empty.value;
    }

    /**
     * The tooltip image for a shulker box, or empty when the grid should not
     * be shown. The preview is cached while contents and colour stay the same.
     */
    public static java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> imageFor(ItemStack stack) {
        ShulkerTooltip self = instance;
        if (!wanted(self, stack)) return java.util.Optional.empty();

        // The probe runs only once. LinkageError is caught because a missing class or method
        // surfaces as one rather than as an exception.
        if (hookState == 0) {
            try {
                // Proves ClientTooltipComponent.create resolves a component of
                // our own type on this version, before we hand one back that
                // would then fail inside the renderer.
                ClientTooltipComponent.create(new Preview(NonNullList.withSize(ROWS * COLUMNS, ItemStack.EMPTY), UNDYED));
                hookState = 1;
            } catch (RuntimeException | LinkageError e) {
                hookState = -1;
                System.err.println("[WelmeBex Utilities] Shulker Tooltip is not available on this Minecraft version: " + e);
                return java.util.Optional.empty();
            }
        }

        ItemContainerContents c = stack.get(DataComponents.CONTAINER);
        // A tint of 0 means untinted. colorOf() always sets full alpha, so a real box colour can
        // never be 0.
        int color = self.tint.value ? colorOf(stack) : 0;
        // This is only reachable with "Show empty boxes too" on, since wanted() otherwise needs
        // items present.
        if (c == null) c = ItemContainerContents.EMPTY;
        if (c != lastContents || color != lastColor || lastPreview == null) {
            // The list is padded to 27 slots so that Grid can index every cell.
            NonNullList<ItemStack> slots = NonNullList.withSize(ROWS * COLUMNS, ItemStack.EMPTY);
            c.copyInto(slots);
            lastPreview = new Preview(slots, color);
            lastContents = c;
            lastColor = color;
        }
        return java.util.Optional.of(lastPreview);
    }

    // ---- suppressing the text list ------------------------------------------

    public static void linesStart(ItemStack stack) { linesOf = stack; }
    /**
     * linesStart and linesEnd must bracket the building of the tooltip lines. replacesText() only
     * answers true between them.
     */
    public static void linesEnd() { linesOf = null; }

    /**
     * Whether the text list of the stack whose tooltip lines are being built
     * should be hidden. Only applies while the grid is actually shown.
     */
    public static boolean replacesText() {
        ShulkerTooltip self = instance;
        ItemStack stack = linesOf;
        // Going through wanted() keeps the text list whenever the grid is not shown, including in
        // Shift modes and when the hook is unavailable.
        return self != null && stack != null && self.hideList.value && wanted(self, stack);
    }

    private static int colorOf(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem bi && bi.getBlock() instanceof ShulkerBoxBlock sb) {
            net.minecraft.world.item.DyeColor dye = sb.getColor();
            return dye == null ? UNDYED : 0xFF000000 | Compat.dyeColor(dye);
        }
        return UNDYED;
    }

    // ---- the tooltip image component ----------------------------------------

    /** What actually gets queued into the tooltip. */
    public record Preview(NonNullList<ItemStack> slots, int tint) implements TooltipComponent {}

    /** Turns the image component into something the renderer can draw, or null if it is not ours. */
    public static ClientTooltipComponent grid(TooltipComponent component) {
        // Other components return null so the caller can handle them.
        return component instanceof Preview p ? new Grid(p) : null;
    }

    private record Grid(Preview preview) implements ClientTooltipComponent {
        @Override public int getHeight(Font font) { return ROWS * SLOT + 4; }
        @Override public int getWidth(Font font) { return COLUMNS * SLOT; }

        @Override public void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor g) {
            int t = preview.tint();
            // Slots are tinted like the box they came from, so a row reads as
            // belonging with the tooltip instead of floating on plain grey.
            int edge = t == 0 ? 0xFF1C1C1C : mix(t, 0xFF000000, 0.35f);
            int face = t == 0 ? 0xFF3C3C3C : mix(t, 0xFF000000, 0.50f);
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < COLUMNS; col++) {
                    int sx = x + col * SLOT, sy = y + 2 + row * SLOT;
                    g.fill(sx, sy, sx + SLOT, sy + SLOT, edge);
                    g.fill(sx + 1, sy + 1, sx + SLOT - 1, sy + SLOT - 1, face);
                    ItemStack s = preview.slots().get(row * COLUMNS + col);
                    if (!s.isEmpty()) {
                        // Items are drawn 1 px inside the cell, within its border.
                        g.item(s, sx + 1, sy + 1);
                        g.itemDecorations(font, s, sx + 1, sy + 1);
                    }
                }
            }
        }

        /**
         * Each colour channel is mixed linearly. The alpha of the inputs is ignored and the result
         * is always opaque.
         */
        private static int mix(int a, int b, float f) {
            int r = Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
            int gg = Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
            int bb = Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
            return 0xFF000000 | (r << 16) | (gg << 8) | bb;
        }
    }
}
