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

/** Drawing helpers handed to component render methods. */
public final class Gfx {

    private static final Map<String, ItemStack> ICONS = new HashMap<>();
    private static final Map<String, Long> FAILED = new HashMap<>();

    private final GuiGraphicsExtractor graphics;
    private final Font font;

    Gfx(GuiGraphicsExtractor graphics, Font font) {
        this.graphics = graphics;
        this.font = font;
    }

    public int width(String s) {
        return font.width(s);
    }

    public int lineHeight() {
        return font.lineHeight;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Empty or inverted rectangles and fully transparent colours draw nothing.
        if (x2 <= x1 || y2 <= y1 || (color >>> 24) == 0) return;
        graphics.fill(x1, y1, x2, y2, color);
    }

    public void gradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        if (x2 <= x1 || y2 <= y1) return;
        graphics.fillGradient(x1, y1, x2, y2, colorFrom, colorTo);
    }

    public void text(String s, int x, int y, int color) {
        // Null, empty or fully transparent text is skipped before reaching the font.
        if ((color >>> 24) == 0 || s == null || s.isEmpty()) return;
        graphics.text(font, s, x, y, color, true);
    }

    public void scaledText(String s, int x, int y, int color, float scale) {
        if ((color >>> 24) == 0 || s == null || s.isEmpty()) return;
        // Scaling applies around (x, y), the text's top-left corner; the pop restores the pose for
        // later draws.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        graphics.text(font, s, 0, 0, color, true);
        pose.popMatrix();
    }

    public void scissor(int x1, int y1, int x2, int y2) {
        // Max turns inverted bounds into an empty area instead of a negative size.
        graphics.enableScissor(x1, y1, Math.max(x1, x2), Math.max(y1, y2));
    }

    public void endScissor() {
        graphics.disableScissor();
    }

    /** Draws a player head (64x64 texture) if cached; true when drawn. */
    public boolean head(String name, int x, int y, int size) {
        Identifier id = HeadTextures.get(name);
        if (id == null) return false;
        Matrix3x2fStack pose = graphics.pose();
        try {
            pose.pushMatrix();
            pose.translate(x, y);
            // The 64x64 texture is scaled to size, e.g. size 16 gives 0.25.
            pose.scale(size / 64f, size / 64f);
            graphics.blit(RenderPipelines.GUI_TEXTURED, id, 0, 0, 0, 0, 64, 64, 64, 64);
            pose.popMatrix();
            return true;
        } catch (RuntimeException e) {
            try {
                pose.popMatrix();
            } catch (RuntimeException balancePop) {
                // The stack may already be balanced.
            }
            return false;
        }
    }

    public void item(String key, int x, int y, float scale) {
        // `icon:<id>`: a Minecraft item-texture icon. Vanilla-texture only — nothing is loaded from
        // the network — and an ill-formed or missing id falls back to the letter swatch.
        if (key.startsWith("icon:")) {
            // substring(5) strips "icon:", so "icon:bow" looks up textures/item/bow.png.
            if (!iconTexture(key.substring(5), x, y, scale)) fallbackIcon(key.substring(5), x, y, scale);
            return;
        }
        // stackFor maps unknown keys to a nether star, so null here means the key is in its 3 s
        // failure cooldown; the texture or swatch then stands in.
        ItemStack stack = stackOrNull(key);
        if (stack != null) {
            Matrix3x2fStack pose = graphics.pose();
            try {
                pose.pushMatrix();
                pose.translate(x, y);
                pose.scale(scale, scale);
                graphics.item(stack, 0, 0);
                pose.popMatrix();
                return;
            } catch (RuntimeException e) {
                // Dropping the cached stack and stamping a failure makes the next 3 s of frames
                // skip the stack and use the texture path.
                FAILED.put(key, System.currentTimeMillis()); // cooldown against per-frame retry tax
                ICONS.remove(key);
                try {
                    pose.popMatrix();
                } catch (RuntimeException balancePop) {
                    // The stack may already be balanced.
                }
            }
        }
        // No item stack drawn: blit the equivalent texture instead; unknown keys get the letter swatch.
        if (!textureIcon(key, x, y, scale)) fallbackIcon(key, x, y, scale);
    }

    // Plain item textures (no isometric model) for icons whose stack couldn't be drawn.
    private boolean textureIcon(String key, int x, int y, float scale) {
        String texture =
                switch (key) {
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
        // Keys with no plain texture, such as "shield", fall through to the letter swatch.
        if (texture == null) return false;
        Matrix3x2fStack pose = graphics.pose();
        try {
            pose.pushMatrix();
            pose.translate(x, y);
            pose.scale(scale, scale);
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    Identifier.withDefaultNamespace("textures/" + texture + ".png"),
                    0,
                    0,
                    0,
                    0,
                    16,
                    16,
                    16,
                    16);
            pose.popMatrix();
            return true;
        } catch (RuntimeException e) {
            try {
                pose.popMatrix();
            } catch (RuntimeException balancePop) {
                // The stack may already be balanced.
            }
            return false;
        }
    }

    // An item texture name, vetted before it becomes a path in the `minecraft:` namespace.
    private static final Pattern ICON_ID = Pattern.compile("[a-z0-9_]{1,48}");

    // `icon:<id>` badge: `textures/item/<id>.png`, a Minecraft item texture (`minecraft:`). Nothing is
    // loaded from the network; a missing texture or ill-formed id returns false so the caller
    // draws its fallback.
    private boolean iconTexture(String id, int x, int y, float scale) {
        // Only 1 to 48 lowercase letters, digits or underscores pass, so the id cannot contain
        // '/', '.' or ':' and cannot leave textures/item/ in the minecraft namespace.
        if (!ICON_ID.matcher(id).matches()) return false;
        // The blit draws a placeholder for a missing texture rather than throwing, so check the resource first.
        if (Minecraft.getInstance().getResourceManager().getResource(Identifier.withDefaultNamespace("textures/item/" + id + ".png")).isEmpty()) return false;
        Matrix3x2fStack pose = graphics.pose();
        try {
            pose.pushMatrix();
            pose.translate(x, y);
            pose.scale(scale, scale);
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    Identifier.withDefaultNamespace("textures/item/" + id + ".png"),
                    0,
                    0,
                    0,
                    0,
                    16,
                    16,
                    16,
                    16);
            pose.popMatrix();
            return true;
        } catch (RuntimeException e) {
            try {
                pose.popMatrix();
            } catch (RuntimeException balancePop) {
                // The stack may already be balanced.
            }
            return false;
        }
    }

    // Cached stack, null when unresolvable (with a 3s retry cooldown so a per-frame caller
    // doesn't retry every frame).
    private static ItemStack stackOrNull(String key) {
        ItemStack cached = ICONS.get(key);
        if (cached != null) return cached;
        Long tried = FAILED.get(key);
        // A resolved stack stays cached; a failed key is retried only after 3 s.
        if (tried != null && System.currentTimeMillis() - tried < 3_000) return null;
        try {
            ItemStack stack = stackFor(key);
            ICONS.put(key, stack);
            return stack;
        } catch (RuntimeException e) {
            FAILED.put(key, System.currentTimeMillis());
            return null; // draw the fallback glyph instead
        }
    }

    // Letter swatch: a coloured tile (tinted per known kit, a default tint otherwise) with the
    // key's first letter.
    private void fallbackIcon(String key, int x, int y, float scale) {
        // size is the scaled tile edge, e.g. scale 1.5 gives 24 px.
        int size = Math.round(16 * scale);
        int color =
                switch (key) {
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
        // Border tint at 60% per channel: 0xFFF97316 becomes 0xFF95450D.
        int dark =
                0xFF000000
                        | (((color >> 16) & 0xFF) * 6 / 10) << 16
                        | (((color >> 8) & 0xFF) * 6 / 10) << 8
                        | ((color & 0xFF) * 6 / 10);
        // The two overlapping dark fills leave the four corner pixels empty, giving rounded
        // corners; the inner fills repeat this one pixel in, leaving a dark rim.
        fill(x + 1, y, x + size - 1, y + size, dark);
        fill(x, y + 1, x + size, y + size - 1, dark);
        fill(x + 2, y + 1, x + size - 2, y + size - 1, color);
        fill(x + 1, y + 2, x + size - 1, y + size - 2, color);
        // Translucent highlight strip along the top inner edge.
        fill(x + 3, y + 2, x + size - 3, y + 3, 0x66FFFFFF);
        // An empty key shows "?" instead of failing on substring.
        String letter = key.isEmpty() ? "?" : key.substring(0, 1).toUpperCase();
        // Offsets of 2.5 and 3.5 scaled pixels roughly centre the glyph, drawn at 90% of the tile
        // scale.
        scaledText(letter, x + size / 2 - Math.round(2.5f * scale), y + size / 2 - Math.round(3.5f * scale), 0xFF16110A, scale * 0.9f);
    }

    private static ItemStack stackFor(String key) {
        Item item =
                switch (key) {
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
        return new ItemStack(item);
    }
}
