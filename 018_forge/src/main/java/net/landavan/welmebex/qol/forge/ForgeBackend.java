/*
 * Adapts the game client to the shared Backend interface by reading and writing client state
 * through the single Minecraft instance in mc, and returns plain numbers, arrays, strings or small
 * holder objects (Food, Ent, Effect, ItemInfo, ServerEntry), so the core sees game stacks only as
 * opaque Objects passed back in later. drawItem, drawIcon and endShapes put the GL color back to
 * opaque white after drawing so later text is not tinted. Many player accessors dereference the
 * player without a check, so callers test inWorld or showsBars first. Server listing runs in
 * stages: loadServers builds entries, pingServers starts background pings, tickServerPing is
 * called repeatedly to copy results into the entries, and stopServerPing tears the shared ping
 * state down.
 */
package net.landavan.welmebex.qol.forge;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.landavan.welmebex.qol.Backend;
import net.landavan.welmebex.qol.ui.QolScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.network.OldServerPinger;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemFood;
import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Vec3;

import org.lwjgl.input.Keyboard;

/**
 * Forge implementation of {@link Backend}: talks only to mapped Forge/MC names
 * so the shared QoL core stays version independent.
 */
final class ForgeBackend implements Backend {
    /**
     * Shared by every instance method; fetched once when the backend is constructed.
     */
    private final Minecraft mc = Minecraft.func_71410_x();

    private FontRenderer font() { return mc.field_71466_p; }

    @Override public int textWidth(String text) { return font().func_78256_a(text); }

    @Override public void drawText(String text, float x, float y, int argb, boolean shadow) {
        font().func_175065_a(text, x, y, argb, shadow);
    }

    /**
     * Casts the opaque stack to ItemStack, so only objects obtained from this backend (armor,
     * heldItem, newStack, itemStack, ItemInfo.stack) may be passed; anything else throws
     * ClassCastException.
     */
    @Override public void drawItem(Object stack, int x, int y) {
        RenderHelper.func_74520_c();
        GlStateManager.func_179126_j();
        mc.func_175599_af().func_180450_b((ItemStack) stack, x, y);
        RenderHelper.func_74518_a();
        GlStateManager.func_179097_i();
        GlStateManager.func_179147_l();
        // Reset to opaque so later draws don't inherit the item renderer's color.
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /**
     * Texture sheet that drawEffectIcon indexes as a grid of 18-pixel cells.
     */
    private static final ResourceLocation INVENTORY = new ResourceLocation("textures/gui/container/inventory.png");

    /**
     * The icon index picks a cell in rows of 8 starting at v 198: icon 10 gives column 10 % 8 = 2
     * and row 10 / 8 = 1, so u = 36 and v = 216. The two 256 values give the sheet size used to
     * turn pixels into texture coordinates.
     */
    @Override public void drawEffectIcon(int icon, int x, int y, int size) {
        mc.func_110434_K().func_110577_a(INVENTORY);
        GlStateManager.func_179147_l();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        // Draws the 18x18 effect slot scaled to size x size pixels.
        Gui.func_152125_a(x, y, (icon % 8) * 18, 198 + (icon / 8) * 18, 18, 18, size, size, 256.0f, 256.0f);
    }

    /**
     * Unpacks argb into four 0..1 channels: 0x80FF0000 gives red 1.0, green 0, blue 0 and alpha
     * 128/255, about 0.5. The >>> plus mask keeps alpha in 0..255 even when its top bit is set.
     */
    @Override public void drawIcon(int u, int v, int x, int y, int w, int h, int argb) {
        mc.func_110434_K().func_110577_a(Gui.field_110324_m);
        GlStateManager.func_179147_l();
        GlStateManager.func_179131_c(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, ((argb >>> 24) & 0xFF) / 255f);
        Gui.func_146110_a(x, y, u, v, w, h, 256, 256);
        GlStateManager.func_179131_c(1, 1, 1, 1); // restore: later text draws rely on opaque color
    }

    /**
     * These accessors and the later ones that read mc.field_71439_g do not check it, so they throw
     * NullPointerException when it is null.
     */
    @Override public int foodLevel() { return mc.field_71439_g.func_71024_bL().func_75116_a(); }
    @Override public float saturationLevel() { return mc.field_71439_g.func_71024_bL().func_75115_e(); }
    @Override public float maxHealth() { return mc.field_71439_g.func_110138_aP(); }
    @Override public float absorption() { return mc.field_71439_g.func_110139_bj(); }
    @Override public int armorValue() { return mc.field_71439_g.func_70658_aO(); }
    /**
     * Tests mc.field_71439_g and mc.field_71442_b before using them, so it can be called with no
     * player loaded and then returns false.
     */
    @Override public boolean showsBars() {
        return mc.field_71439_g != null && mc.field_71442_b != null
                && mc.field_71442_b.func_78755_b() && mc.field_71439_g.field_70154_o == null;
    }

    /**
     * Returns up to max orbs, nearest first, each as {x, mid-height y, z, distance}. The box query
     * is only a coarse filter, so each orb is checked again against range using its func_70032_d
     * distance and skipped when flagged by field_70128_L. Needs a player and a world.
     */
    @Override public List<double[]> xpOrbs(double range, int max) {
        EntityPlayer self = mc.field_71439_g;
        List<double[]> list = new ArrayList<double[]>();
        @SuppressWarnings({"unchecked", "rawtypes"})
        List<Object> found = (List) mc.field_71441_e.func_72872_a(
                EntityXPOrb.class, self.func_174813_aQ().func_72314_b(range, range, range));
        for (Object o : found) {
            EntityXPOrb orb = (EntityXPOrb) o;
            double distance = orb.func_70032_d(self);
            if (!orb.field_70128_L && distance <= range) {
                // Adds half of field_70131_O to y so the point sits halfway up the orb: y 64.0
                // with height 0.5 gives 64.25.
                list.add(new double[] {orb.field_70165_t, orb.field_70163_u + orb.field_70131_O * 0.5,
                        orb.field_70161_v, distance});
            }
        }
        // Index 3 holds the distance, so the sort is ascending by distance.
        Collections.sort(list, new Comparator<double[]>() {
            @Override public int compare(double[] a, double[] b) { return Double.compare(a[3], b[3]); }
        });
        // With max 3 and five orbs, the three nearest are copied into a new list rather than
        // returned as a subList view. max 0 gives an empty list; max must not be negative once any
        // orb is found.
        return list.size() > max ? new ArrayList<double[]>(list.subList(0, max)) : list;
    }

    /**
     * Only the kind "spark" is special: it spawns SPELL_MOB and passes the fixed 1.0, 0.76, 0.1 in
     * place of the given velocity. Every other kind, null included, spawns FLAME with vx, vy, vz.
     */
    @Override public void particle(String kind, double x, double y, double z, double vx, double vy, double vz) {
        if ("spark".equals(kind)) {
            mc.field_71441_e.func_175688_a(EnumParticleTypes.SPELL_MOB, x, y, z, 1.0, 0.76, 0.1, new int[0]);
        } else {
            mc.field_71441_e.func_175688_a(EnumParticleTypes.FLAME, x, y, z, vx, vy, vz, new int[0]);
        }
    }

    /**
     * Describes each entity in the world other than the view entity, not flagged by field_70128_L
     * and within range, as a 14-value array, with coordinates relative to the view entity and
     * blended by partial. Returns an empty list when there is no view entity or no world.
     */
    @Override public List<double[]> hitboxes(double range, float partial) {
        List<double[]> list = new ArrayList<double[]>();
        Entity view = mc.func_175606_aa();
        if (view == null || mc.field_71441_e == null) return list;
        // Blends each coordinate pair by partial: field_70142_S 10, field_70165_t 12 and partial
        // 0.25 give 10 + 2 * 0.25 = 10.5. Partial 0 gives the first field, 1 the second.
        double cx = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partial;
        double cy = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partial;
        double cz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partial;
        for (Object o : mc.field_71441_e.field_72996_f) {
            Entity e = (Entity) o;
            if (e == view || e.field_70128_L) continue;
            // The range test uses the unblended func_70032_d distance, while the stored positions
            // are blended.
            if (e.func_70032_d(view) > range) continue;
            double ex = e.field_70142_S + (e.field_70165_t - e.field_70142_S) * partial - cx;
            double ey = e.field_70137_T + (e.field_70163_u - e.field_70137_T) * partial - cy;
            double ez = e.field_70136_U + (e.field_70161_v - e.field_70136_U) * partial - cz;
            // Box corners are moved from the entity's current position to its blended relative one
            // by subtracting the current coordinate and adding the blended offset: minX 4.7 for an
            // entity at x 5.0 with blended offset 1.2 becomes 0.9. eyeY adds func_70047_e to the
            // blended ey.
            AxisAlignedBB bb = e.func_174813_aQ();
            Vec3 look = e.func_70676_i(partial);
            // [minX,minY,minZ,maxX,maxY,maxZ, eyeY, lookX,lookY,lookZ, entityId, worldX, worldZ, playerFlag]
            list.add(new double[] {
                    bb.field_72340_a - e.field_70165_t + ex, bb.field_72338_b - e.field_70163_u + ey, bb.field_72339_c - e.field_70161_v + ez,
                    bb.field_72336_d - e.field_70165_t + ex, bb.field_72337_e - e.field_70163_u + ey, bb.field_72334_f - e.field_70161_v + ez,
                    ey + e.func_70047_e(), look.field_72450_a, look.field_72448_b, look.field_72449_c,
                    e.func_145782_y(), ex, ez, e instanceof EntityPlayer ? 1.0 : 0.0 });
        }
        return list;
    }

    /**
     * Returns null unless the held stack's item is an ItemFood and either that item is
     * Items.field_151153_ao or func_75121_c on the food stats returns true; the check on that one
     * item is skipped.
     */
    @Override public Food heldFood() {
        ItemStack stack = mc.field_71439_g.func_70694_bm();
        if (stack == null || !(stack.func_77973_b() instanceof ItemFood)) return null;
        ItemFood item = (ItemFood) stack.func_77973_b();
        if (item != Items.field_151153_ao && !mc.field_71439_g.func_71024_bL().func_75121_c()) return null;
        Food food = new Food();
        food.nutrition = item.func_150905_g(stack);
        // Saturation is nutrition times the item's modifier times two: nutrition 8 with modifier
        // 0.8 gives 12.8.
        food.saturation = food.nutrition * item.func_150906_h(stack) * 2.0F;
        return food;
    }

    /**
     * Each call builds a new ScaledResolution from mc, so the values follow the current window at
     * the cost of an allocation per call.
     */
    @Override public int guiWidth() { return new ScaledResolution(mc).func_78326_a(); }
    @Override public int guiHeight() { return new ScaledResolution(mc).func_78328_b(); }
    @Override public int guiScale() { return new ScaledResolution(mc).func_78325_e(); }
    @Override public int windowHeight() { return mc.field_71440_d; }

    /**
     * Call endShapes after drawing: it switches the shading mode back from 7425 to 7424 and resets
     * the color to opaque white. Blending is not switched off by either method.
     */
    @Override public void beginShapes() {
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179120_a(770, 771, 1, 771);
        // Smooth shading so per-vertex colors blend across shapes.
        GlStateManager.func_179103_j(7425);
    }

    @Override public void endShapes() {
        GlStateManager.func_179103_j(7424);
        GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    @Override public boolean inWorld() { return mc.field_71439_g != null && mc.field_71441_e != null; }
    @Override public boolean screenOpen() { return mc.field_71462_r != null; }
    /**
     * null is passed straight through; any other QolScreen is wrapped in QolGuiScreen so the
     * shared UI runs as a game screen.
     */
    @Override public void openScreen(QolScreen screen) {
        mc.func_147108_a(screen == null ? null : new QolGuiScreen(screen));
    }
    @Override public int fps() { return Minecraft.func_175610_ah(); }

    /**
     * Returns -1 when there is no network handler or player, or when no player info exists for the
     * player's uuid (the same value describe stores in Ent.uuid).
     */
    @Override public int ping() {
        if (mc.func_147114_u() == null || mc.field_71439_g == null) return -1;
        NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au());
        return info == null ? -1 : info.func_178853_c();
    }

    @Override public double x() { return mc.field_71439_g.field_70165_t; }
    @Override public double y() { return mc.field_71439_g.field_70163_u; }
    @Override public double z() { return mc.field_71439_g.field_70161_v; }
    @Override public double prevX() { return mc.field_71439_g.field_70169_q; }
    @Override public double prevZ() { return mc.field_71439_g.field_70166_s; }
    @Override public float yaw() { return mc.field_71439_g.field_70177_z; }
    @Override public float pitch() { return mc.field_71439_g.field_70125_A; }
    // 0 first person, 1 third person back, 2 third person front.
    @Override public int perspective() { return mc.field_71474_y.field_74320_O; }
    /**
     * No range check: any value is stored as given.
     */
    @Override public void setPerspective(int value) { mc.field_71474_y.field_74320_O = value; }

    /**
     * Maps each Key to its game key binding; every Key without a case of its own falls to
     * field_74311_E. A null key throws NullPointerException at the switch.
     */
    private KeyBinding binding(Key key) {
        switch (key) {
            case FORWARD: return mc.field_71474_y.field_74351_w;
            case BACK: return mc.field_71474_y.field_74368_y;
            case LEFT: return mc.field_71474_y.field_74370_x;
            case RIGHT: return mc.field_71474_y.field_74366_z;
            case JUMP: return mc.field_71474_y.field_74314_A;
            case ATTACK: return mc.field_71474_y.field_74312_F;
            case USE: return mc.field_71474_y.field_74313_G;
            case SPRINT: return mc.field_71474_y.field_151444_V;
            default: return mc.field_71474_y.field_74311_E;
        }
    }

    @Override public boolean keyDown(Key key) { return binding(key).func_151470_d(); }

    /**
     * Sets the pressed state through the static func_74510_a with the binding's key code rather
     * than on the binding object.
     */
    @Override public void setKeyDown(Key key, boolean down) {
        KeyBinding.func_74510_a(
                binding(key).func_151463_i(), down);
    }

    /**
     * Negative codes come back as 0, and keyName and rawKeyDown both treat 0 as no key, so the
     * three methods agree on unbound keys.
     */
    @Override public int boundKey(Key key) { return Math.max(0, binding(key).func_151463_i()); }
    /**
     * Returns an empty string for codes of 0 or less and when Keyboard has no name, so callers
     * never get null.
     */
    @Override public String keyName(int code) {
        String name = code > 0 ? Keyboard.getKeyName(code) : null;
        return name == null ? "" : name;
    }
    @Override public boolean rawKeyDown(int code) {
        return code > 0 && Keyboard.isKeyDown(code);
    }

    /**
     * The index 3 - slot reverses the order: slot 0 reads index 3 and slot 3 reads index 0. An
     * empty slot may come back as null, and drawItem and durability cast without checking for it.
     */
    @Override public Object armor(int slot) {
        ItemStack stack = mc.field_71439_g.field_71071_by.field_70460_b[3 - slot];
        return stack;
    }

    @Override public Object heldItem() { return mc.field_71439_g.func_70694_bm(); }

    /**
     * Fraction of durability left: max 250 with damage 50 gives 200 / 250 = 0.8. Returns -1 when
     * func_77984_f is false or the maximum is zero or less, which also keeps the division away
     * from zero.
     */
    @Override public float durability(Object stack) {
        ItemStack s = (ItemStack) stack;
        if (!s.func_77984_f() || s.func_77958_k() <= 0) return -1;
        return (float) (s.func_77958_k() - s.func_77952_i()) / s.func_77958_k();
    }

    /**
     * The same subtraction as durability without its checks: max 250 and damage 50 give 200.
     */
    @Override public int durabilityLeft(Object stack) {
        ItemStack s = (ItemStack) stack;
        return s.func_77958_k() - s.func_77952_i();
    }

    @Override public int stackSize(Object stack) {
        return ((ItemStack) stack).field_77994_a;
    }

    @Override public float gamma() { return mc.field_71474_y.field_74333_Y; }
    @Override public void setGamma(float value) { mc.field_71474_y.field_74333_Y = value; }
    /**
     * Resolves a config folder under the directory in field_71412_D; the folder is not created
     * here.
     */
    @Override public File configDir() { return new File(mc.field_71412_D, "config"); }

    @Override public void click() {
        mc.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(
                new ResourceLocation("gui.button.press"), 1.0F));
    }

    /**
     * Writes the same angle into both field_70177_z/field_70126_B and field_70125_A/field_70127_C,
     * so the two fields of each pair match after the call.
     */
    @Override public void setLook(float yaw, float pitch) {
        mc.field_71439_g.field_70177_z = yaw;
        mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70125_A = pitch;
        mc.field_71439_g.field_70127_C = pitch;
    }

    @Override public int selfHurtTime() { return mc.field_71439_g.field_70737_aN; }
    @Override public void setSelfHurtTime(int value) { mc.field_71439_g.field_70737_aN = value; }
    @Override public float selfHealth() { return mc.field_71439_g.func_110143_aJ(); }
    @Override public float sensitivity() { return mc.field_71474_y.field_74341_c; }
    @Override public void setSensitivity(float value) { mc.field_71474_y.field_74341_c = value; }

    /**
     * Builds an Ent for e measured from the player's eye point, the position plus func_70047_e
     * height. Health includes absorption. distance runs from the eye to e's mid-height, while
     * reach runs from the eye to the nearest point of e's bounding box, zero on any axis where the
     * eye lies within the box's span.
     */
    private Ent describe(EntityLivingBase e) {
        double ex = mc.field_71439_g.field_70165_t;
        double ey = mc.field_71439_g.field_70163_u + mc.field_71439_g.func_70047_e();
        double ez = mc.field_71439_g.field_70161_v;
        Ent ent = new Ent();
        ent.id = e.func_145782_y();
        ent.uuid = e.func_110124_au();
        ent.name = e.func_70005_c_();
        ent.player = e instanceof EntityPlayer;
        ent.health = e.func_110143_aJ() + e.func_110139_bj();
        ent.maxHealth = e.func_110138_aP();
        ent.hurtTime = e.field_70737_aN;
        ent.armor = e.func_70658_aO();
        ent.dx = e.field_70165_t - ex;
        // Aims at the middle of the entity's height: feet at 64 with height 1.8 give 64.9, minus
        // the eye y.
        ent.dy = e.field_70163_u + e.field_70131_O / 2.0 - ey;
        ent.dz = e.field_70161_v - ez;
        ent.distance = Math.sqrt(ent.dx * ent.dx + ent.dy * ent.dy + ent.dz * ent.dz);
        AxisAlignedBB box = e.func_174813_aQ();
        // Eye x 10 and box span 11.5 to 12.1: max(11.5 - 10, 0) = 1.5 and 10 - 12.1 is negative,
        // so nx = 1.5. An eye inside the span gives 0.
        double nx = Math.max(Math.max(box.field_72340_a - ex, 0), ex - box.field_72336_d);
        double ny = Math.max(Math.max(box.field_72338_b - ey, 0), ey - box.field_72337_e);
        double nz = Math.max(Math.max(box.field_72339_c - ez, 0), ez - box.field_72334_f);
        ent.reach = Math.sqrt(nx * nx + ny * ny + nz * nz);
        return ent;
    }

    /**
     * Skips the player, entities flagged by field_70128_L, those with health at or below zero and
     * those for which func_82150_aj is true; with mobs false only EntityPlayer instances remain.
     * Needs a player and a world; unlike entity it does not call inWorld.
     */
    @Override public List<Ent> nearby(double range, boolean mobs) {
        List<Ent> list = new ArrayList<Ent>();
        AxisAlignedBB area = mc.field_71439_g.func_174813_aQ().func_72314_b(range, range, range);
        @SuppressWarnings({"unchecked", "rawtypes"})
        List<EntityLivingBase> found = (List) mc.field_71441_e.func_72872_a(EntityLivingBase.class, area);
        for (EntityLivingBase e : found) {
            if (e == mc.field_71439_g || e.field_70128_L || e.func_110143_aJ() <= 0 || e.func_82150_aj()) continue;
            if (!mobs && !(e instanceof EntityPlayer)) continue;
            list.add(describe(e));
        }
        return list;
    }

    /**
     * Takes an id such as crosshairEntity returns or Ent.id holds. Returns null outside a world,
     * for unknown ids, for non-living entities and for those flagged by field_70128_L.
     */
    @Override public Ent entity(int id) {
        if (!inWorld()) return null;
        Object e = mc.field_71441_e.func_73045_a(id);
        return e instanceof EntityLivingBase && !((EntityLivingBase) e).field_70128_L
                ? describe((EntityLivingBase) e) : null;
    }

    /**
     * Returns -1 unless the current hit result is of type ENTITY with a non-null entity.
     */
    @Override public int crosshairEntity() {
        MovingObjectPosition hit = mc.field_71476_x;
        return hit != null && hit.field_72313_a == MovingObjectPosition.MovingObjectType.ENTITY
                && hit.field_72308_g != null ? hit.field_72308_g.func_145782_y() : -1;
    }

    /**
     * Looks the potion up by the effect's id in Potion.field_76425_a. A null entry gives color
     * 0xFFFFFF and icon -1, and icon is also -1 when func_76400_d is false, so drawEffectIcon
     * should only get icons of 0 or more. name is key passed through I18n.
     */
    @Override public List<Effect> effects() {
        List<Effect> list = new ArrayList<Effect>();
        for (Object o : mc.field_71439_g.func_70651_bq()) {
            PotionEffect pe = (PotionEffect) o;
            Potion potion = Potion.field_76425_a[pe.func_76456_a()];
            Effect effect = new Effect();
            effect.key = pe.func_76453_d();
            effect.name = I18n.func_135052_a(pe.func_76453_d());
            effect.amplifier = pe.func_76458_c();
            effect.duration = pe.func_76459_b();
            effect.color = potion == null ? 0xFFFFFF : potion.func_76401_j();
            effect.icon = potion != null && potion.func_76400_d() ? potion.func_76392_e() : -1;
            list.add(effect);
        }
        return list;
    }

    /**
     * Registry name of the item as a string, empty for a null stack; countItem and countItems
     * compare keys against this form.
     */
    private static String idOf(ItemStack stack) {
        return stack == null ? "" : String.valueOf(Item.field_150901_e
                .func_177774_c(stack.func_77973_b()));
    }

    @Override public String heldItemId() {
        return idOf(mc.field_71439_g.func_70694_bm());
    }

    /**
     * Parses itemId as a ResourceLocation and returns a one-item stack, or null when the registry
     * has no item for it.
     */
    @Override public Object newStack(String itemId) {
        Item item = (Item) Item.field_150901_e
                .func_82594_a(new ResourceLocation(itemId));
        return item == null ? null : new ItemStack(item);
    }

    /**
     * Sums stack sizes over the main inventory where the id equals itemId exactly; the synthetic
     * keys handled in countItems get no special meaning here.
     */
    @Override public int countItem(String itemId) {
        int total = 0;
        for (ItemStack stack : mc.field_71439_g.field_71071_by.field_70462_a) {
            if (stack != null && itemId.equals(idOf(stack))) total += stack.field_77994_a;
        }
        return total;
    }

    @Override public float fov() { return mc.field_71474_y.field_74334_X; }

    /**
     * The parameters come as pitch then volume and go to the record as volume then pitch. With no
     * view entity the sound is placed at 0, 0, 0.
     */
    @Override public void playSound(String name, float pitch, float volume) {
        // Placed at the view entity so distance attenuation does not mute the sound.
        Entity view = mc.func_175606_aa();
        float sx = view == null ? 0 : (float) view.field_70165_t;
        float sy = view == null ? 0 : (float) (view.field_70163_u + view.func_70047_e());
        float sz = view == null ? 0 : (float) view.field_70161_v;
        mc.func_147118_V().func_147682_a(new PositionedSoundRecord(
                new ResourceLocation(name), volume, pitch, sx, sy, sz));
    }

    /**
     * Acts on mc.field_71441_e without a check, so it throws NullPointerException outside a world,
     * as does clearWeather.
     */
    @Override public void setWorldTime(long ticks) { mc.field_71441_e.func_72877_b(ticks); }

    @Override public void clearWeather() {
        mc.field_71441_e.func_72894_k(0.0F);
        mc.field_71441_e.func_147442_i(0.0F);
    }

    /**
     * Built on the first allItems call and reused afterward; it is never rebuilt.
     */
    private List<ItemInfo> cachedItems;

    /**
     * Makes a one-item stack for each registry key and sorts by the lowercase display name. A name
     * that throws, is null or is empty falls back to the key's string, so every entry has a name
     * to sort on. Locale.ROOT keeps the lowercase form independent of the default locale.
     */
    @Override public List<ItemInfo> allItems() {
        if (cachedItems == null) {
            List<ItemInfo> list = new ArrayList<ItemInfo>();
            for (Object idObj : Item.field_150901_e.func_148742_b()) {
                Item item = (Item) Item.field_150901_e
                        .func_82594_a((ResourceLocation) idObj);
                if (item == null) continue;
                ItemStack stack = new ItemStack(item);
                String name;
                try {
                    name = stack.func_82833_r();
                } catch (RuntimeException e) {
                    name = String.valueOf(idObj);
                }
                if (name == null || name.isEmpty()) name = String.valueOf(idObj);
                ItemInfo info = new ItemInfo();
                info.key = String.valueOf(idObj);
                info.name = name;
                info.lower = name.toLowerCase(Locale.ROOT);
                info.stack = stack;
                list.add(info);
            }
            // Collections.sort is stable, so names equal once lowercased keep their registry
            // order.
            Collections.sort(list, new Comparator<ItemInfo>() {
                @Override public int compare(ItemInfo a, ItemInfo b) { return a.lower.compareTo(b.lower); }
            });
            cachedItems = list;
        }
        return cachedItems;
    }

    /**
     * "healing_pots" yields a fixed potion stack with damage value 16453; every other key goes
     * through newStack and may return null.
     */
    @Override public Object itemStack(String key) {
        // Synthetic key standing for healing potions.
        if ("healing_pots".equals(key)) {
            return new ItemStack(Items.field_151068_bn, 1, 16453);
        }
        return newStack(key);
    }

    /**
     * Falls back to the key when no stack results, when the name lookup throws, or when the name
     * is null or empty, the same fallbacks allItems uses.
     */
    @Override public String itemName(String key) {
        Object st = itemStack(key);
        if (st instanceof ItemStack) {
            try {
                String n = ((ItemStack) st).func_82833_r();
                return n == null || n.isEmpty() ? key : n;
            } catch (RuntimeException e) {
                return key;
            }
        }
        return key;
    }

    /**
     * The item test rejects other items before the damage value is checked with func_77831_g; the
     * effect scan then looks for the id of Potion.field_76432_h among possibly several effects. A
     * null effect list counts as false.
     */
    private static boolean isHealingPotion(ItemStack stack) {
        if (!(stack.func_77973_b() instanceof ItemPotion)
                || !ItemPotion.func_77831_g(stack.func_77960_j())) return false;
        List<PotionEffect> effects = ((ItemPotion)
                stack.func_77973_b()).func_77832_l(stack);
        if (effects == null) return false;
        for (PotionEffect pe : effects) {
            if (pe.func_76456_a() == Potion.field_76432_h.field_76415_H) return true;
        }
        return false;
    }

    /** One pass over the main inventory, adding stack sizes to each wanted key's slot in out. */
    @Override public void countItems(List<String> keys, int[] out) {
        // No player or no keys leaves out untouched. out needs at least keys.size() entries and is
        // added to, never reset, so callers zero it first for fresh counts.
        if (mc.field_71439_g == null || keys.isEmpty()) return;
        for (ItemStack stack : mc.field_71439_g.field_71071_by.field_70462_a) {
            if (stack == null || stack.field_77994_a <= 0) continue;
            String id = idOf(stack);
            // Id tests run once per stack, outside the key loop, and the potion effect scan runs
            // only when the id is minecraft:potion.
            boolean arrow = "minecraft:arrow".equals(id);
            boolean gapple = "minecraft:golden_apple".equals(id);
            boolean healPot = !arrow && !gapple && "minecraft:potion".equals(id) && isHealingPotion(stack);
            for (int k = 0; k < keys.size(); k++) {
                String key = keys.get(k);
                boolean match;
                // Three synthetic keys map to the flags above; any other key must equal the
                // registry id. A stack can match several keys: with keys [arrows, minecraft:arrow]
                // a stack of 16 arrows adds 16 to both out[0] and out[1].
                if ("arrows".equals(key)) match = arrow;
                else if ("golden_apples".equals(key)) match = gapple;
                else if ("healing_pots".equals(key)) match = healPot;
                else match = key.equals(id);
                if (match) out[k] += stack.field_77994_a;
            }
        }
    }

    @Override public void openPauseMenu() { mc.func_147108_a(new GuiIngameMenu()); }

    @Override public boolean isMultiplayerServer() {
        return mc.func_147104_D() != null && !mc.func_71387_A();
    }

    @Override public String currentServerIp() {
        ServerData data = mc.func_147104_D();
        return data == null ? "" : data.field_78845_b;
    }

    /**
     * Shared ping state: pingServers sets all three together and stopServerPing clears them
     * together; tickServerPing checks them for null.
     */
    private OldServerPinger serverPinger;
    private ExecutorService pingPool;
    private List<ServerEntry> activeEntries;

    /**
     * Each entry starts with state 0 and keeps its ServerData in nativeRef for pingServers,
     * tickServerPing and joinServer. An unnamed server shows its address. A RuntimeException stops
     * the loop and the entries gathered so far are returned.
     */
    @Override public List<ServerEntry> loadServers() {
        List<ServerEntry> list = new ArrayList<ServerEntry>();
        try {
            ServerList serverList =
                    new ServerList(mc);
            for (int i = 0; i < serverList.func_78856_c(); i++) {
                ServerData data = serverList.func_78850_a(i);
                if (data == null) continue;
                data.field_78844_e = -2; // -2 marks the ping as pending
                ServerEntry e = new ServerEntry();
                e.name = data.field_78847_a != null ? data.field_78847_a : data.field_78845_b;
                e.ip = data.field_78845_b == null ? "" : data.field_78845_b;
                e.state = 0;
                e.nativeRef = data;
                list.add(e);
            }
        } catch (RuntimeException ignored) {}
        return list;
    }

    /**
     * Stops any earlier round first, so at most one pinger and pool exist at a time. Entries
     * without ServerData are marked -1 at once; the rest are pinged on a pool of four threads. A
     * ping that throws sets both the ServerData value and the entry state to -1; results are
     * copied into entries only by tickServerPing.
     */
    @Override public void pingServers(List<ServerEntry> entries) {
        stopServerPing();
        activeEntries = entries;
        serverPinger = new OldServerPinger();
        pingPool = Executors.newFixedThreadPool(4);
        for (final ServerEntry entry : entries) {
            if (!(entry.nativeRef instanceof ServerData)) {
                entry.state = -1; // nothing to ping
                continue;
            }
            final ServerData data =
                    (ServerData) entry.nativeRef;
            pingPool.submit(new Runnable() {
                @Override public void run() {
                    try {
                        // serverPinger is read when the task runs, not when it is submitted; if
                        // stopServerPing has cleared it by then, the NullPointerException is
                        // caught below and the entry is marked -1.
                        serverPinger.func_147224_a(data);
                    } catch (Throwable t) {
                        data.field_78844_e = -1;
                        entry.state = -1;
                    }
                }
            });
        }
    }

    /**
     * Each call first runs the pinger's func_147223_a, then copies finished results into the
     * entries. Entries already negative are skipped, so failures and version mismatches stay
     * fixed, while an entry with state 1 is refreshed on every call.
     */
    @Override public void tickServerPing() {
        if (serverPinger != null) {
            try {
                serverPinger.func_147223_a();
            } catch (RuntimeException ignored) {}
        }
        if (activeEntries == null) return;
        for (ServerEntry e : activeEntries) {
            if (!(e.nativeRef instanceof ServerData)
                    || e.state < 0) continue;
            ServerData data =
                    (ServerData) e.nativeRef;
            if (data.field_78844_e < 0) {
                // -2 = still pending; -1 = failed
                if (data.field_78844_e == -1) e.state = -1;
                continue;
            }
            // Protocol other than 47 (when known) marks an incompatible version.
            e.state = data.field_82821_f != 47 && data.field_82821_f > 0 ? -2 : 1;
            // At least 0 here, since negative values were handled above.
            e.ping = data.field_78844_e;
            // Removes each section sign together with the character after it: "§a3/20" becomes
            // "3/20".
            e.playersText = data.field_78846_c == null ? "" : data.field_78846_c.replaceAll("\u00a7.", "");
        }
    }

    /**
     * Each part is checked for null, so it can be called at any time, twice included. shutdownNow
     * interrupts running pings and drops queued ones; entries keep whatever state they had
     * reached.
     */
    @Override public void stopServerPing() {
        if (serverPinger != null) {
            try {
                serverPinger.func_147226_b();
            } catch (RuntimeException ignored) {}
            serverPinger = null;
        }
        if (pingPool != null) {
            pingPool.shutdownNow();
            pingPool = null;
        }
        activeEntries = null;
    }

    @Override public void joinServer(ServerEntry entry) {
        // Leave the current world and connect through a connecting screen,
        // falling back to the multiplayer menu if switching fails.
        if (entry == null || !(entry.nativeRef instanceof ServerData)) return;
        final ServerData data =
                (ServerData) entry.nativeRef;
        // Pinging stops before the switch, and backTo is built before leaving the world so the
        // fallback screen exists even if leaving throws.
        stopServerPing();
        final GuiMultiplayer backTo = new GuiMultiplayer(
                new GuiMainMenu());
        try {
            if (mc.field_71441_e != null) mc.field_71441_e.func_72882_A();
            mc.func_71403_a((WorldClient) null); // leaves the current world
            mc.func_147108_a(new GuiConnecting(backTo, mc, data));
        } catch (RuntimeException error) {
            // The error goes to standard error, and the player is shown the multiplayer screen
            // whose parent is a new main menu.
            System.err.println("[WelmeBex Utilities] Could not switch server: " + error);
            mc.func_147108_a(backTo);
        }
    }
}
