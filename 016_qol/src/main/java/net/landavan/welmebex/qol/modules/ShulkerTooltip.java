/*
 * Gives shulker box stacks a tooltip image in place of a text list. imageFor checks wanted, probes
 * once whether the game accepts a Preview, and caches the Preview by the contents object and
 * colour. grid turns that Preview into a Grid, which draws 9x3 slots with items and stack counts.
 * linesStart and linesEnd bracket the building of a stack's text lines, so that replacesText can
 * say whether to hide the list for that stack. The static methods reach the settings through
 * instance, which the constructor sets.
 */
package net.landavan.welmebex.qol.modules;

import java.util.Optional;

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
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * Renders the contents of a shulker box in its tooltip, as a 9x3 grid in the
 * colour of the box rather than a text list.
 */
public final class ShulkerTooltip extends net.landavan.welmebex.qol.core.Module {

    public static final int COLUMNS = 9;
    public static final int ROWS = 3;
    /**
     * Each slot is an 18-pixel square; items are drawn one pixel in, at the usual 16 pixels.
     */
    private static final int SLOT = 18;

    private static final int UNDYED = 0xFF956495; // shulker purple

    private static ShulkerTooltip instance;

    private static int hookState; // 0 untried, <0 unavailable, >0 ready

    // The last preview is cached against the contents and colour it was built from.
    private static ItemContainerContents lastContents;
    /**
     * 0 means untinted, which Grid draws as grey.
     */
    private static int lastColor;
    private static Preview lastPreview;

    private final Setting.Mode show;
    private final Setting.Bool tint;
    private final Setting.Bool hideList;
    private final Setting.Bool empty;

    public ShulkerTooltip() {
        super("shulker_tooltip", "Shulker Tooltip",
                "Hover over a shulker box to see what is inside: a 9x3 grid with items and stack sizes, in the colour of the box.",
                Category.VISUAL, "SH", false);
        // The mode index is read in wanted: 0 always shows, 1 only while Shift is held, 2 only
        // while it is not.
        this.show = add(new Setting.Mode("show", "Show the contents", 0, "Always", "Hold Shift", "Hide while Shift"));
        this.tint = add(new Setting.Bool("tint", "Tint the slots in the colour of the box", true));
        this.hideList = add(new Setting.Bool("hide_list", "Hide the text list of the contents", true));
        this.empty = add(new Setting.Bool("empty", "Show empty boxes too", false));
        instance = this;
    }

    private static boolean wanted(ShulkerTooltip self, ItemStack stack) {
        // A negative hookState from a failed probe turns the whole module off for the session.
        if (self == null || !self.isEnabled() || hookState < 0 || stack.isEmpty()) return false;
        if (!(stack.getItem() instanceof BlockItem item) || !(item.getBlock() instanceof ShulkerBoxBlock)) return false;
        // Raw key codes of left and right Shift.
        boolean shift = Compat.rawKeyDown(225) || Compat.rawKeyDown(229);
        int mode = self.show.index;
        if (mode == 1 && !shift) return false;
        if (mode == 2 && shift) return false;
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        // Needs at least one non-empty item; otherwise the empty setting decides.
        boolean filled = contents != null && contents.nonEmptyItems().iterator().hasNext();
        return filled || self.empty.value;
    }

    /**
     * The component to draw for the stack, or empty to leave the tooltip alone.
     */
    public static Optional<TooltipComponent> imageFor(ItemStack stack) {
        ShulkerTooltip self = instance;
        if (!wanted(self, stack)) return Optional.empty();
        if (hookState == 0) {
            try {
                // A blank grid is passed through the game's factory once; any error or missing
                // class marks the hook unavailable for the session instead of failing again on
                // every hover.
                ClientTooltipComponent.create(new Preview(NonNullList.withSize(COLUMNS * ROWS, ItemStack.EMPTY), UNDYED));
                hookState = 1;
            } catch (RuntimeException | LinkageError error) {
                hookState = -1;
                System.err.println("[WelmeBex Utilities] Shulker Tooltip is not available on this Minecraft version: " + error);
                return Optional.empty();
            }
        }
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        // Colour 0 when tinting is off, and the preview draws grey slots.
        int color = self.tint.value ? colorOf(stack) : 0;
        if (contents == null) contents = ItemContainerContents.EMPTY;
        // Contents are compared by identity, so an equal but different contents object builds a
        // new preview.
        if (contents != lastContents || color != lastColor || lastPreview == null) {
            NonNullList<ItemStack> slots = NonNullList.withSize(COLUMNS * ROWS, ItemStack.EMPTY);
            // copyInto fills the 27 slots; slots it does not fill stay ItemStack.EMPTY.
            contents.copyInto(slots);
            lastPreview = new Preview(slots, color);
            lastContents = contents;
            lastColor = color;
        }
        return Optional.of(lastPreview);
    }

    // The stack whose text lines are being built, so the text list can be hidden
    // when the grid already shows the contents.
    private static ItemStack linesOf;

    public static void linesStart(ItemStack stack) {
        linesOf = stack;
    }

    public static void linesEnd() {
        linesOf = null;
    }

    /**
     * True only between linesStart and linesEnd, for a stack that would get a grid, while
     * hide_list is on.
     */
    public static boolean replacesText() {
        ShulkerTooltip self = instance;
        ItemStack stack = linesOf;
        return self != null && stack != null && self.hideList.value && wanted(self, stack);
    }

    private static int colorOf(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem item && item.getBlock() instanceof ShulkerBoxBlock box) {
            DyeColor dye = box.getColor();
            // An undyed box has no dye colour and gets the purple; dye colours are forced fully
            // opaque.
            return dye == null ? UNDYED : 0xFF000000 | dye.getTextureDiffuseColor();
        }
        return UNDYED;
    }

    /** The contents and the colour they are drawn against. */
    public record Preview(NonNullList<ItemStack> slots, int tint) implements TooltipComponent {
    }

    /**
     * The renderer for a {@link Preview}, or null for any other component.
     */
    public static ClientTooltipComponent grid(TooltipComponent component) {
        // Returns null for any other component, so the caller can use its own renderer.
        return component instanceof Preview preview ? new Grid(preview) : null;
    }

    private record Grid(Preview preview) implements ClientTooltipComponent {

        @Override
        public int getHeight(Font font) {
            // 3 x 18 + 4 = 58 pixels: the slots plus two pixels above and below, matching the y +
            // 2 offset when drawing.
            return ROWS * SLOT + 4;
        }

        @Override
        public int getWidth(Font font) {
            return COLUMNS * SLOT;
        }

        @Override
        public void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {
            int rim;
            int fill;
            int tint = preview.tint();
            if (tint == 0) {
                // Plain grey when the slots are not tinted.
                rim = 0xFF1C1C1C;
                fill = 0xFF3C3C3C;
            } else {
                // The rim is darkened 35 % towards black and the fill 50 %, so the rim is lighter;
                // the purple's red channel 149 becomes 97 in the rim and 75 in the fill.
                rim = mix(tint, 0xFF000000, 0.35f);
                fill = mix(tint, 0xFF000000, 0.5f);
            }
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < COLUMNS; col++) {
                    int sx = x + col * SLOT;
                    int sy = y + 2 + row * SLOT;
                    graphics.fill(sx, sy, sx + SLOT, sy + SLOT, rim);
                    graphics.fill(sx + 1, sy + 1, sx + SLOT - 1, sy + SLOT - 1, fill);
                    ItemStack stack = preview.slots().get(row * COLUMNS + col);
                    if (!stack.isEmpty()) {
                        graphics.item(stack, sx + 1, sy + 1);
                        graphics.itemDecorations(font, stack, sx + 1, sy + 1);
                    }
                }
            }
        }

        /**
         * Blends each RGB channel linearly from from to to by t and rounds it; the inputs' alpha
         * is ignored and the result is opaque.
         */
        private static int mix(int from, int to, float t) {
            int r = Math.round(((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
            int g = Math.round(((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
            int b = Math.round((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }
}
