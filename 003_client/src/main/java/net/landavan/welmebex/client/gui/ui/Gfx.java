/*
 * Draws GUI primitives, text, player heads and item icons through a wrapped graphics extractor and
 * font. The fill and text calls skip empty or inverted rectangles, fully transparent colours and
 * empty text before reaching the renderer. Icons go through a fallback chain: a cached item stack,
 * then a vanilla texture, then a drawn chip. Stack lookups that threw are remembered in a static
 * map and retried after three seconds. Every scaled draw pushes the pose before drawing and pops
 * it afterwards, and also pops in its catch block so the pose stack stays balanced.
 */
package net.landavan.welmebex.client.gui.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;

/**
 * Thin wrapper over {@link GuiGraphicsExtractor} so screens never touch the
 * renderer directly: fills, gradients, text, scissor, player heads and item
 * icons.
 */
public final class Gfx {
    /**
     * Static cache from icon key to item stack, shared by every instance. item() drops an entry
     * when drawing its stack throws.
     */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();
    /**
     * Time in currentTimeMillis of the last failed stack build or draw for a key. stackOrNull
     * refuses the key for 3000 ms after that time.
     */
    private static final Map<String, Long> FAILED = new HashMap<>();
    private final GuiGraphicsExtractor graphics;
    private final Font font;

    public Gfx(GuiGraphicsExtractor graphics, Font font) {
        this.graphics = graphics;
        this.font = font;
    }

    public int width(String text) { return font.width(text); }

    public int lineHeight() { return font.lineHeight; }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        // The unsigned shift takes the alpha byte as 0..255 even for negative ints such as
        // 0xFF7DD3FC, so only a colour with alpha zero is skipped.
        if (x2 <= x1 || y2 <= y1 || (argb >>> 24) == 0) return;
        graphics.fill(x1, y1, x2, y2, argb);
    }

    public void gradient(int x1, int y1, int x2, int y2, int topArgb, int bottomArgb) {
        // Only the rectangle is checked here; gradients with transparent end colours still reach
        // the renderer.
        if (x2 <= x1 || y2 <= y1) return;
        graphics.fillGradient(x1, y1, x2, y2, topArgb, bottomArgb);
    }

    public void text(String text, int x, int y, int argb) {
        if ((argb >>> 24) == 0 || text == null || text.isEmpty()) return;
        graphics.text(font, text, x, y, argb, true);
    }

    /**
     * The text is drawn at the origin of a translated and scaled pose, so x and y stay unscaled.
     * For example, scale 2 at (10, 10) starts the glyphs at (10, 10) at twice their size.
     */
    public void scaledText(String text, int x, int y, int argb, float scale) {
        if ((argb >>> 24) == 0 || text == null || text.isEmpty()) return;
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        graphics.text(font, text, 0, 0, argb, true);
        pose.popMatrix();
    }

    public void scissor(int x1, int y1, int x2, int y2) {
        // Math.max turns inverted bounds into an empty region instead of a negative one. Pair each
        // call with endScissor.
        graphics.enableScissor(x1, y1, Math.max(x1, x2), Math.max(y1, y2));
    }

    public void endScissor() { graphics.disableScissor(); }

    /**
     * Draws a player head from {@link HeadTextures}; returns false when the
     * texture isn't loaded or the draw fails.
     */
    public boolean head(String name, int x, int y, int size) {
        Identifier id = HeadTextures.get(name);
        if (id == null) return false;
        Matrix3x2fStack pose = graphics.pose();
        try {
            pose.pushMatrix();
            pose.translate(x, y);
            // Scale the 64x64 head texture to the requested size.
            pose.scale(size / 64f, size / 64f);
            graphics.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, 0, 0, 64, 64, 64, 64);
            pose.popMatrix();
            return true;
        } catch (RuntimeException ignored) {
            // If the blit throws after the push, this pop keeps the pose stack balanced. A failing
            // pop is swallowed so the method can still return false.
            try { pose.popMatrix(); } catch (RuntimeException ignoredAgain) { }
            return false;
        }
    }

    /**
     * Draws an icon: {@code icon:} keys as item textures, other keys as item
     * stacks, then as raw mode textures, and finally as a drawn fallback chip.
     */
    public void item(String key, int x, int y, float scale) {
        if (key.startsWith("icon:")) {
            // substring(5) strips the "icon:" prefix, so the fallback chip is labelled with the
            // id's first letter rather than "I".
            if (!iconTexture(key.substring(5), x, y, scale)) fallbackIcon(key.substring(5), x, y, scale);
            return;
        }
        ItemStack stack = stackOrNull(key);
        if (stack != null) {
            Matrix3x2fStack pose = graphics.pose();
            try {
                // Bake the scale into the pose.
                pose.pushMatrix();
                pose.translate(x, y);
                pose.scale(scale, scale);
                graphics.item(stack, 0, 0);
                pose.popMatrix();
                return;
            } catch (RuntimeException ignored) {
                // Records the failure and drops the cached stack, so for the next three seconds
                // this key skips the stack path and goes to textureIcon or the chip.
                FAILED.put(key, System.currentTimeMillis());
                ICONS.remove(key);
                try { pose.popMatrix(); } catch (RuntimeException ignoredAgain) { }
            }
        }
        // Reached when no stack is available or drawing it threw.
        if (!textureIcon(key, x, y, scale)) fallbackIcon(key, x, y, scale);
    }

    /** Mode icons as raw vanilla item textures for the known mode ids. */
    private boolean textureIcon(String key, int x, int y, float scale) {
        // Keys with no entry here, including "shield", return false and fall through to the drawn
        // chip.
        String path = switch (key) {
            case "sword" -> "item/netherite_sword";
            case "axe" -> "item/netherite_axe";
            case "pot" -> "item/splash_potion";
            case "vanilla" -> "block/grass_block_side";
            case "uhc" -> "item/golden_apple";
            case "smp" -> "item/totem_of_undying";
            case "nethop" -> "item/netherite_ingot";
            case "mace" -> "item/mace";
            case "bow" -> "item/bow";
            case "crystal" -> "item/end_crystal";
            case "pearl" -> "item/ender_pearl";
            case "trident" -> "item/trident";
            case "all" -> "item/nether_star";
            default -> null;
        };
        if (path == null) return false;
        Matrix3x2fStack pose = graphics.pose();
        try {
            pose.pushMatrix();
            pose.translate(x, y);
            pose.scale(scale, scale);
            graphics.blit(RenderPipelines.GUI_TEXTURED,
                    Identifier.withDefaultNamespace("textures/" + path + ".png"), 0, 0, 0, 0, 16, 16, 16, 16);
            pose.popMatrix();
            return true;
        } catch (RuntimeException ignored) {
            try { pose.popMatrix(); } catch (RuntimeException ignoredAgain) { }
            return false;
        }
    }

    /**
     * Draws {@code textures/item/<id>.png} for ids made of lowercase letters,
     * digits and underscores; other ids return false.
     */
    private static final Pattern ICON_ID =
            Pattern.compile("[a-z0-9_]{1,48}");

    private boolean iconTexture(String id, int x, int y, float scale) {
        // Limits ids to 1 to 48 lowercase letters, digits or underscores, so the id always forms a
        // valid resource path.
        if (!ICON_ID.matcher(id).matches()) return false;
        // The blit draws a placeholder for a missing texture rather than throwing, so check the resource first.
        if (Minecraft.getInstance().getResourceManager().getResource(Identifier.withDefaultNamespace("textures/item/" + id + ".png")).isEmpty()) return false;
        Matrix3x2fStack pose = graphics.pose();
        try {
            pose.pushMatrix();
            pose.translate(x, y);
            pose.scale(scale, scale);
            graphics.blit(RenderPipelines.GUI_TEXTURED,
                    Identifier.withDefaultNamespace("textures/item/" + id + ".png"), 0, 0, 0, 0, 16, 16, 16, 16);
            pose.popMatrix();
            return true;
        } catch (RuntimeException ignored) {
            try { pose.popMatrix(); } catch (RuntimeException ignoredAgain) { }
            return false;
        }
    }

    private static ItemStack stackOrNull(String key) {
        ItemStack cached = ICONS.get(key);
        if (cached != null) return cached;
        Long failedAt = FAILED.get(key);
        // For example, a failure at t=1000 gives null until t=3999, and the lookup is retried from
        // t=4000.
        if (failedAt != null && System.currentTimeMillis() - failedAt < 3000L) return null;
        try {
            // stackFor maps any unknown key to a nether star, so every key whose stack builds
            // without throwing ends up cached here.
            ItemStack stack = stackFor(key);
            ICONS.put(key, stack);
            return stack;
        } catch (RuntimeException ignored) {
            FAILED.put(key, System.currentTimeMillis());
            return null;
        }
    }

    /** Drawn fallback: a colored chip per mode labelled with the key's first letter. */
    private void fallbackIcon(String key, int x, int y, float scale) {
        // The chip's side in pixels, for example 24 at scale 1.5.
        int size = Math.round(16 * scale);
        int base = switch (key) {
            case "sword" -> 0xFF7DD3FC;
            case "axe" -> 0xFFF59E0B;
            case "pot" -> 0xFFC084FC;
            case "vanilla" -> 0xFF86EFAC;
            case "uhc" -> 0xFFFDE047;
            case "smp" -> 0xFFFCA5A5;
            case "nethop" -> 0xFFA78BFA;
            case "mace" -> 0xFF9CA3AF;
            default -> 0xFFF97316;
        };
        // Each channel is scaled to 6/10 with integer division and alpha is forced opaque. For
        // 0xFF7DD3FC this gives red 125 to 75, green 211 to 126 and blue 252 to 151.
        int dark = 0xFF000000 | (((base >> 16) & 255) * 6 / 10) << 16
                | (((base >> 8) & 255) * 6 / 10) << 8 | (base & 255) * 6 / 10;
        // Dark-outlined chip with a highlight line near the top.
        fill(x + 1, y, x + size - 1, y + size, dark);
        // Together with the fill above, this leaves the four corner pixels empty, giving a rounded
        // outline. The two base fills repeat the pattern one pixel further in.
        fill(x, y + 1, x + size, y + size - 1, dark);
        fill(x + 2, y + 1, x + size - 2, y + size - 1, base);
        fill(x + 1, y + 2, x + size - 1, y + size - 2, base);
        fill(x + 3, y + 2, x + size - 3, y + 3, 0x66FFFFFF);
        // First letter of the key as the label.
        String letter = key.isEmpty() ? "?" : key.substring(0, 1).toUpperCase();
        // Subtracts about half a glyph's width (2.5) and height (3.5) at the given scale to centre
        // the letter, which is drawn at 0.9 of the chip scale.
        scaledText(letter, x + size / 2 - Math.round(2.5f * scale), y + size / 2 - Math.round(3.5f * scale), 0xFF16110A, scale * 0.9f);
    }

    private static ItemStack stackFor(String key) {
        Item item = switch (key) {
            case "sword" -> Items.NETHERITE_SWORD;
            case "axe" -> Items.NETHERITE_AXE;
            case "pot" -> Items.SPLASH_POTION;
            case "vanilla" -> Items.GRASS_BLOCK;
            case "uhc" -> Items.GOLDEN_APPLE;
            case "smp" -> Items.TOTEM_OF_UNDYING;
            case "nethop" -> Items.NETHERITE_INGOT;
            case "mace" -> Items.MACE;
            case "bow" -> Items.BOW;
            case "crystal" -> Items.END_CRYSTAL;
            case "shield" -> Items.SHIELD;
            case "pearl" -> Items.ENDER_PEARL;
            case "trident" -> Items.TRIDENT;
            default -> Items.NETHER_STAR;
        };
        // A new stack is built on every call; stackOrNull caches it, so this runs once per key
        // unless the cached entry is later dropped.
        return new ItemStack(item);
    }
}
