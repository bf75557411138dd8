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
import org.lwjgl.glfw.GLFW;

/**
 * Live shulker-box preview in the tooltip.
 *
 * <p>Hover a box and the whole grid pops up, drawn client-side from its container
 * component, tinted with the colour of the box.
 *
 * <p>The image is drawn in the standard shulker grid, 9 across and 3 down, so the
 * tooltip is recognisable at a glance.
 */
public final class ShulkerTooltip extends net.landavan.welmebex.qol.core.Module {
    /** Box is 9 wide, 3 tall. */
    public static final int COLUMNS = 9;
    public static final int ROWS = 3;
    private static final int SLOT = 18;

    private static final int UNDYED = 0xFF956495;

    private static ShulkerTooltip instance;

    /** Tri-state pin: -1 unusable on this Minecraft version, 0 unknown, 1 drawable. */
    private static int hookState;
    private static ItemContainerContents lastContents;
    private static int lastColor;
    private static Preview lastPreview;

    private final Setting.Mode show = add(new Setting.Mode("show", "Show the contents", 0,
            "Always", "Hold Shift", "Hide while Shift"));
    private final Setting.Bool tint = add(new Setting.Bool("tint", "Tint the slots in the colour of the box", true));
    private final Setting.Bool hideList = add(new Setting.Bool("hide_list", "Hide the text list of the contents", true));
    private final Setting.Bool empty = add(new Setting.Bool("empty", "Show empty boxes too", false));

    public ShulkerTooltip() {
        super("shulker_tooltip", "Shulker Tooltip",
                "Hover over a shulker box to see what is inside: a 9x3 grid with items and stack sizes, in the colour of the box.",
                Category.VISUAL, "SH", false);
        instance = this;
    }

    private static boolean wanted(ShulkerTooltip self, ItemStack stack) {
        // A hookState of -1 switches the preview off for the rest of the session.
        if (self == null || !self.isEnabled() || hookState < 0 || stack.isEmpty()
                || !(stack.getItem() instanceof BlockItem item)
                || !(item.getBlock() instanceof ShulkerBoxBlock)) {
            return false;
        }
        boolean shift = Compat.rawKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT)
                || Compat.rawKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
        int mode = self.show.index;
        // Mode 0 always shows, 1 shows only while Shift is held, and 2 hides while Shift is held.
        if ((mode == 1 && !shift) || (mode == 2 && shift)) {
            return false;
        }
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        // A box with no items shows only when the empty setting is on.
        boolean filled = contents != null && contents.nonEmptyItems().iterator().hasNext();
        return filled || self.empty.value;
    }

    /** Hook target: a minecraft image component for a shulker box, or nothing. */
    public static Optional<TooltipComponent> imageFor(ItemStack stack) {
        ShulkerTooltip self = instance;
        if (!wanted(self, stack)) {
            return Optional.empty();
        }
        // The probe runs once. Any runtime or linkage error disables the preview for good and logs
        // a single line.
        if (hookState == 0) {
            try {
                // Probe that this version re-exposes the client component factory.
                ClientTooltipComponent.create(
                        new Preview(NonNullList.withSize(COLUMNS * ROWS, ItemStack.EMPTY), UNDYED));
                hookState = 1;
            } catch (RuntimeException | LinkageError e) {
                hookState = -1;
                System.err.println("[WelmeBex Utilities] Shulker Tooltip is not available on this Minecraft version: " + e);
                return Optional.empty();
            }
        }
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        // 0 means untinted: colorOf always sets full alpha, so it never returns 0.
        int color = self.tint.value ? colorOf(stack) : 0;
        if (contents == null) {
            contents = ItemContainerContents.EMPTY;
        }
        // Rebuilding every frame would churn the garbage collector; cache on the
        // cheap inputs that actually change what is drawn.
        if (contents != lastContents || color != lastColor || lastPreview == null) {
            // Always 27 slots; slots left unfilled stay EMPTY.
            NonNullList<ItemStack> slots = NonNullList.withSize(COLUMNS * ROWS, ItemStack.EMPTY);
            contents.copyInto(slots);
            lastPreview = new Preview(slots, color);
            lastContents = contents;
            lastColor = color;
        }
        return Optional.of(lastPreview);
    }

    /** Hook markers around the list building, so the text can be dropped. */
    public static void linesStart(ItemStack stack) {
        // Must be paired with linesEnd, or replacesText keeps reading this stack.
        linesOf = stack;
    }

    public static void linesEnd() {
        linesOf = null;
    }

    /** ItemStack whose list is currently being built; lets getTooltipLines drop the list. */
    private static ItemStack linesOf;

    /** True while the text list for this box should be dropped. */
    public static boolean replacesText() {
        ShulkerTooltip self = instance;
        ItemStack stack = linesOf;
        // Also requires wanted, so the text list stays whenever the grid would not be shown.
        return self != null && stack != null && self.hideList.value && wanted(self, stack);
    }

    private static int colorOf(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem item
                && item.getBlock() instanceof ShulkerBoxBlock box) {
            DyeColor dye = box.getColor();
            // Alpha is forced opaque; an undyed box has a null dye and gets UNDYED.
            return dye == null ? UNDYED : 0xFF000000 | dye.getTextureDiffuseColor();
        }
        return UNDYED;
    }

    /** The drawable payload: what to show and the colour to show it in. */
    public record Preview(NonNullList<ItemStack> slots, int tint) implements TooltipComponent {
    }

    /** Client-side factory, reached through the generic mixin. */
    public static ClientTooltipComponent grid(TooltipComponent component) {
        // Returns null for any other component type.
        return component instanceof Preview preview ? new Grid(preview) : null;
    }

    private record Grid(Preview preview) implements ClientTooltipComponent {
        @Override
        public int getHeight(Font font) {
            // 3 × 18 + 4 = 58: the grid starts 2 px down and keeps 2 px below.
            return ROWS * SLOT + 4;
        }

        @Override
        public int getWidth(Font font) {
            // 9 × 18 = 162 px.
            return COLUMNS * SLOT;
        }

        @Override
        public void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {
            // A slab of its own colour behind the cells, so the tint reads as the colour
            // of the box rather than a wash over white.
            int tint = preview.tint();
            int rim;
            int fill;
            if (tint == 0) {
                rim = 0xFF1C1C1C;
                fill = 0xFF3C3C3C;
            } else {
                // Example: a channel of 200 becomes 130 for the rim and 100 for the fill, so the
                // fill is darker than its 1 px rim.
                rim = mix(tint, 0xFF000000, 0.35f);
                fill = mix(tint, 0xFF000000, 0.50f);
            }

            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < COLUMNS; col++) {
                    int sx = x + col * SLOT;
                    int sy = y + 2 + row * SLOT;
                    graphics.fill(sx, sy, sx + SLOT, sy + SLOT, rim);
                    graphics.fill(sx + 1, sy + 1, sx + SLOT - 1, sy + SLOT - 1, fill);
                    // Row-major: row 1, col 0 is index 9.
                    ItemStack stack = preview.slots().get(row * COLUMNS + col);
                    if (!stack.isEmpty()) {
                        graphics.item(stack, sx + 1, sy + 1);
                        // Stack size and durability, the way the vanilla tooltip does it.
                        graphics.itemDecorations(font, stack, sx + 1, sy + 1);
                    }
                }
            }
        }

        private static int mix(int a, int b, float t) {
            int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
            int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
            int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
            // The alpha of both inputs is ignored; the result is always opaque.
            return 0xFF000000 | (r << 16) | (g << 8) | bl;
        }
    }
}
