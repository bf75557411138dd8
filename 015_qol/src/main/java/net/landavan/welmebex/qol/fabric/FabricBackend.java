/*
 * Adapts the Backend interface to the client object held in mc, turning each call into reads,
 * writes or calls on that object and on its world, player, options and sound objects. Many query
 * methods use mc.field_10310 and mc.field_3803 without a null check, so they need a loaded world
 * (see inWorld); showsBars, hitboxes, scoreboard, ping, entity and countItems check first. Some
 * state persists between calls: hiddenSlots backs the scoreboard hiding that scoreboard() reads
 * through slot(), cachedItems holds the item list, and a pinger, thread pool and entry list carry
 * the server-list ping cycle, driven as loadServers, pingServers, repeated tickServerPing, then
 * stopServerPing, which joinServer also calls.
 */
package net.landavan.welmebex.qol.fabric;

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
import net.minecraft.class_1065;
import net.minecraft.class_1069;
import net.minecraft.class_1071;
import net.minecraft.class_1080;
import net.minecraft.class_1467;
import net.minecraft.class_1468;
import net.minecraft.class_1469;
import net.minecraft.class_1471;
import net.minecraft.class_1600;
import net.minecraft.class_1653;
import net.minecraft.class_1664;
import net.minecraft.class_1699;
import net.minecraft.class_1848;
import net.minecraft.class_1895;
import net.minecraft.class_231;
import net.minecraft.class_234;
import net.minecraft.class_2346;
import net.minecraft.class_236;
import net.minecraft.class_2403;
import net.minecraft.class_2562;
import net.minecraft.class_327;
import net.minecraft.class_328;
import net.minecraft.class_372;
import net.minecraft.class_376;
import net.minecraft.class_385;
import net.minecraft.class_389;
import net.minecraft.class_472;
import net.minecraft.class_478;
import net.minecraft.class_485;
import net.minecraft.class_486;
import net.minecraft.class_624;
import net.minecraft.class_860;
import net.minecraft.class_861;
import net.minecraft.class_864;
import net.minecraft.class_869;
import net.minecraft.class_988;

import org.lwjgl.input.Keyboard;

/** Maps Backend onto the vanilla client through Fabric intermediary names. */
final class FabricBackend implements Backend {

    /**
     * Captured once when the backend is constructed; every method below goes through this one
     * reference rather than fetching it again.
     */
    private final class_1600 mc = class_1600.method_2965();

    @Override public int textWidth(String text) {
        return mc.field_3814.method_954(text);
    }

    @Override public void drawText(String text, float x, float y, int argb, boolean shadow) {
        mc.field_3814.method_9417(text, x, y, argb, shadow);
    }

    /**
     * The stack is cast without a check, so any argument that is not a class_1071 throws
     * ClassCastException. The draw ends with method_9843 and an opaque white colour, the same
     * state the icon methods set before their own draws.
     */
    @Override public void drawItem(Object stack, int x, int y) {
        class_328.method_846();
        class_2403.method_9840();
        mc.method_9391().method_10249((class_1071) stack, x, y);
        class_328.method_843();
        class_2403.method_9838();
        class_2403.method_9843();
        class_2403.method_9825(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static final class_1653 INVENTORY = new class_1653("textures/gui/container/inventory.png");

    /** Potion status-effect icons live in the container sheet: 8 wide at native 18px cells,
     *  drawn at the caller's size. */
    @Override public void drawEffectIcon(int icon, int x, int y, int size) {
        mc.method_5570().method_5847(INVENTORY);
        class_2403.method_9843();
        class_2403.method_9825(1.0F, 1.0F, 1.0F, 1.0F);
        // Picks the cell from an 8-column grid starting at v = 198; for icon 10 the column is 10 %
        // 8 = 2, so u = 36, and the row is 10 / 8 = 1, so v = 216. The 18x18 source cell is
        // stretched to size by size on a 256x256 sheet.
        class_372.method_6675(x, y, (icon % 8) * 18, 198 + (icon / 8) * 18, 18, 18, size, size, 256.0F, 256.0F);
    }

    private static final class_1653 ICONS = new class_1653("textures/gui/icons.png");

    @Override public void drawIcon(int u, int v, int x, int y, int w, int h, int argb) {
        mc.method_5570().method_5847(ICONS);
        class_2403.method_9843();
        // Unpacks the ARGB int into 0..1 channel floats; 0x80FF0000 gives red 1.0, green 0, blue 0
        // and alpha 128/255, about 0.50.
        class_2403.method_9825(((argb >> 16) & 0xFF) / 255.0F, ((argb >> 8) & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F, ((argb >>> 24) & 0xFF) / 255.0F);
        // Source and destination sizes are both w by h, so the icon is drawn unscaled.
        class_372.method_6675(x, y, u, v, w, h, w, h, 256.0F, 256.0F);
        // Resets the tint to opaque white so later draws are not coloured by argb.
        class_2403.method_9825(1.0F, 1.0F, 1.0F, 1.0F);
    }

    @Override public int foodLevel() {
        return mc.field_10310.method_3188().method_3238();
    }

    @Override public float saturationLevel() {
        return mc.field_10310.method_3188().method_3249();
    }

    @Override public float maxHealth() {
        return mc.field_10310.method_6125();
    }

    @Override public float absorption() {
        return mc.field_10310.method_6134();
    }

    @Override public int armorValue() {
        return mc.field_10310.method_2601();
    }

    @Override public boolean showsBars() {
        // The two null checks come first so the short-circuit && never calls methods on a missing
        // player or on a missing mc.field_3800.
        return mc.field_10310 != null && mc.field_3800 != null
                && !mc.field_3800.method_1245() && !mc.field_10310.method_11249()
                && !mc.field_10310.method_2512();
    }

    /**
     * Gathers class_869 entities in the player's box grown by range on every axis, then drops any
     * whose method_2543 value exceeds range, because the cube's corners reach farther than range.
     * Each result is {x, y plus half of field_3207, z, distance}, sorted nearest first and cut to
     * max entries; max 0 yields an empty list.
     */
    @Override public List<double[]> xpOrbs(double range, int max) {
        class_988 self = mc.field_10310;
        List<double[]> list = new ArrayList<double[]>();
        for (Object o : mc.field_3803.method_3617(class_869.class,
                self.method_10945().method_587(range, range, range))) {
            class_869 orb = (class_869) o;
            double distance = orb.method_2543(self);
            if (orb.field_3204 || distance > range) continue;
            list.add(new double[] {orb.field_3252, orb.field_3253 + orb.field_3207 * 0.5, orb.field_3254, distance});
        }
        Collections.sort(list, new Comparator<double[]>() {
            @Override public int compare(double[] a, double[] b) { return Double.compare(a[3], b[3]); }
        });
        // The cut-down list is copied into a new ArrayList, so the caller does not get a view
        // backed by the full list.
        return list.size() > max ? new ArrayList<double[]>(list.subList(0, max)) : list;
    }

    @Override public void particle(String kind, double x, double y, double z,
                                   double vx, double vy, double vz) {
        // The "spark" kind uses particle field_11518 and passes the fixed values 1.0, 0.76 and 0.1
        // in place of the caller's vx, vy and vz, which are ignored. Every other kind uses
        // field_11480 with the given velocities.
        if ("spark".equals(kind)) {
            mc.field_3803.method_8511(class_2562.field_11518, x, y, z, 1.0, 0.76, 0.1);
        } else {
            mc.field_3803.method_8511(class_2562.field_11480, x, y, z, vx, vy, vz);
        }
    }

    /**
     * Returns one 14-value array per entity within range of the view entity, with positions
     * relative to the interpolated camera. The layout is box min x, y, z, box max x, y, z, y plus
     * method_2544, look vector x, y, z, method_8365 (the value describe stores as id), ex, ez, and
     * 1 if the entity is a class_988 else 0.
     */
    @Override public List<double[]> hitboxes(double range, float partial) {
        List<double[]> list = new ArrayList<double[]>();
        class_864 view = mc.method_9388();
        if (view == null || mc.field_3803 == null) return list;
        // Interpolates between field_3211 (partial 0) and field_3252 (partial 1); with 10 and 11
        // and partial 0.25 the result is 10.25.
        double cx = view.field_3211 + (view.field_3252 - view.field_3211) * partial;
        double cy = view.field_3212 + (view.field_3253 - view.field_3212) * partial;
        double cz = view.field_3213 + (view.field_3254 - view.field_3213) * partial;
        for (Object o : mc.field_3803.field_4545) {
            class_864 e = (class_864) o;
            if (e == view || e.field_3204) continue;
            if (e.method_2543(view) > range) continue;
            double ex = e.field_3211 + (e.field_3252 - e.field_3211) * partial - cx;
            double ey = e.field_3212 + (e.field_3253 - e.field_3212) * partial - cy;
            double ez = e.field_3213 + (e.field_3254 - e.field_3213) * partial - cz;
            class_231 bb = e.method_10945();
            class_236 look = e.method_6146(partial);
            // The box corners are moved from the entity's field_3252..3254 position to its
            // interpolated offset, so box and camera line up at the same partial tick.
            list.add(new double[] {
                    bb.field_582 - e.field_3252 + ex, bb.field_583 - e.field_3253 + ey,
                    bb.field_584 - e.field_3254 + ez, bb.field_585 - e.field_3252 + ex,
                    bb.field_586 - e.field_3253 + ey, bb.field_587 - e.field_3254 + ez,
                    ey + e.method_2544(), look.field_605, look.field_606, look.field_607,
                    e.method_8365(), ex, ez, e instanceof class_988 ? 1 : 0});
        }
        return list;
    }

    /**
     * Returns null unless the held item is a class_1065. It also returns null when the food level
     * (the same value foodLevel() reads) is 20 or more, except for the item
     * class_1069.method_6366(322), which passes at any level.
     */
    @Override public Backend.Food heldFood() {
        class_1071 stack = mc.field_10310.method_3179();
        if (stack == null || !(stack.method_3421() instanceof class_1065)) return null;
        class_1065 item = (class_1065) stack.method_3421();
        if (item != class_1069.method_6366(322)
                && mc.field_10310.method_3188().method_3238() >= 20) return null;
        Backend.Food food = new Backend.Food();
        food.nutrition = item.method_6360(stack);
        // Saturation is nutrition times the method_6361 value times 2; nutrition 4 with 0.3 gives
        // 2.4.
        food.saturation = food.nutrition * item.method_6361(stack) * 2.0F;
        return food;
    }

    @Override public int guiWidth() {
        // A fresh class_389 is built from mc on every call, so guiWidth, guiHeight and guiScale
        // each compute their value on their own; the casts drop any fraction.
        return (int) new class_389(mc).method_1047();
    }

    @Override public int guiHeight() {
        return (int) new class_389(mc).method_1048();
    }

    @Override public int guiScale() {
        return new class_389(mc).method_1049();
    }

    @Override public int windowHeight() {
        return mc.field_3802;
    }

    /**
     * Must be paired with endShapes, which reverses method_9856 with method_9855, sets method_9841
     * back from 7425 to 7424 and resets the colour to opaque white.
     */
    @Override public void beginShapes() {
        class_2403.method_9843();
        class_2403.method_9856();
        class_2403.method_9805(770, 771, 1, 771);
        class_2403.method_9841(7425);
    }

    @Override public void endShapes() {
        class_2403.method_9841(7424);
        class_2403.method_9855();
        class_2403.method_9825(1.0F, 1.0F, 1.0F, 1.0F);
    }

    @Override public boolean inWorld() {
        return mc.field_10310 != null && mc.field_3803 != null;
    }

    @Override public boolean screenOpen() {
        return mc.field_3816 != null;
    }

    @Override public void openScreen(QolScreen screen) {
        // Wraps the QolScreen in a QolFabricScreen before handing it on; null is passed through as
        // null.
        mc.method_2928(screen == null ? null : new QolFabricScreen(screen));
    }

    @Override public int fps() {
        return class_1600.method_9393();
    }

    /**
     * Picks the objective shown for the own player's team: a team whose method_9355 index is 0 or
     * more uses slot 3 plus that index (index 2 gives slot 5), and otherwise slot 1 is used. Names
     * that are null or start with "#" are dropped. The list is sorted with field_5683 and only its
     * last 15 entries are kept; with 20 scores that is subList(5, 20).
     */
    @Override public List<String[]> scoreboard() {
        if (mc.field_3803 == null || mc.field_10310 == null) return null;
        class_1471 board = mc.field_3803.method_4711();
        class_1467 objective = null;
        class_1468 own = board.method_4904(mc.method_5568().method_5583());
        if (own != null && own.method_9355() != null) {
            int index = own.method_9355().method_8434();
            // Reads through slot() so the objective is still found while hideVanillaScoreboard has
            // emptied the real slots.
            if (index >= 0) objective = slot(board, 3 + index);
        }
        if (objective == null) objective = slot(board, 1);
        if (objective == null) return null;

        List<class_1469> scores = new ArrayList<class_1469>();
        for (class_1469 score : board.method_4903(objective)) {
            if (score.method_4872() != null && !score.method_4872().startsWith("#")) scores.add(score);
        }
        Collections.sort(scores, class_1469.field_5683);
        if (scores.size() > 15) scores = new ArrayList<class_1469>(scores.subList(scores.size() - 15, scores.size()));

        List<String[]> out = new ArrayList<String[]>();
        out.add(new String[] {objective.method_4849()});
        // Walks the kept scores from the end back to the start, so the last entry after sorting
        // becomes the first score row.
        for (int i = scores.size() - 1; i >= 0; i--) {
            class_1469 score = scores.get(i);
            class_1468 team = board.method_4904(score.method_4872());
            out.add(new String[] {class_1468.method_5565(team, score.method_4872()), "\u00a7c" + score.method_4869()});
        }
        return out;
    }

    /** While hidden is on, vanilla slots are empty; reading must come from the saved copies. */
    private class_1467 slot(class_1471 board, int slot) {
        return hiddenSlots != null ? hiddenSlots[slot] : board.method_4875(slot);
    }

    /**
     * Null while the vanilla scoreboard is shown; otherwise a 19-slot array holding the objectives
     * taken out of slots 1 and 3 to 18, with slots 0 and 2 never saved or cleared.
     */
    private class_1467[] hiddenSlots;

    @Override public void hideVanillaScoreboard(boolean hide) {
        // Without a world there is no board to restore into, so the saved copies are simply
        // dropped.
        if (mc.field_3803 == null) { hiddenSlots = null; return; }
        class_1471 board = mc.field_3803.method_4711();
        // Hides only when not already hidden, so a second hide call cannot overwrite the saved
        // objectives with the slots it has just emptied.
        if (hide && hiddenSlots == null) {
            hiddenSlots = new class_1467[19];
            for (int i = 1; i < 19; i++) {
                if (i == 1 || i >= 3) {
                    hiddenSlots[i] = board.method_4875(i);
                    board.method_4876(i, null);
                }
            }
        } else if (!hide && hiddenSlots != null) {
            // Restores exactly the slots that were saved, then marks the board as shown again.
            for (int i = 1; i < 19; i++) if (i == 1 || i >= 3) board.method_4876(i, hiddenSlots[i]);
            hiddenSlots = null;
        }
    }

    @Override public int ping() {
        if (mc.method_2960() == null || mc.field_10310 == null) return -1;
        // Looks up the entry for the player's method_6099 value, the same value describe stores as
        // uuid; -1 covers both a missing handler and a missing entry.
        class_2346 entry = mc.method_2960().method_9655(mc.field_10310.method_6099());
        return entry == null ? -1 : entry.method_9683();
    }

    @Override public double x() { return mc.field_10310.field_3252; }
    @Override public double y() { return mc.field_10310.field_3253; }
    @Override public double z() { return mc.field_10310.field_3254; }
    @Override public double prevX() { return mc.field_10310.field_3249; }
    @Override public double prevZ() { return mc.field_10310.field_3251; }
    @Override public float yaw() { return mc.field_10310.field_3258; }
    @Override public float pitch() { return mc.field_10310.field_3193; }
    @Override public int perspective() { return mc.field_3823.field_949; }
    @Override public void setPerspective(int value) { mc.field_3823.field_949 = value; }

    /**
     * Any Key not named in a case, including ones added later, falls to the default and maps to
     * field_939.
     */
    private class_327 binding(Backend.Key key) {
        switch (key) {
            case FORWARD: return mc.field_3823.field_993;
            case BACK: return mc.field_3823.field_995;
            case LEFT: return mc.field_3823.field_994;
            case RIGHT: return mc.field_3823.field_934;
            case JUMP: return mc.field_3823.field_935;
            case ATTACK: return mc.field_3823.field_940;
            case USE: return mc.field_3823.field_941;
            case SPRINT: return mc.field_3823.field_7657;
            default: return mc.field_3823.field_939;
        }
    }

    @Override public boolean keyDown(Backend.Key key) {
        return binding(key).method_6619();
    }

    @Override public void setKeyDown(Backend.Key key, boolean down) {
        // Presses or releases by key code through the static method_839, so every binding sharing
        // that code is affected.
        class_327.method_839(binding(key).method_6623(), down);
    }

    @Override public int boundKey(Backend.Key key) {
        // Negative codes are clamped to 0, and keyName and rawKeyDown treat 0 as no key; a binding
        // code of -100 comes back as 0 and its name as "".
        return Math.max(0, binding(key).method_6623());
    }

    @Override public String keyName(int code) {
        String name = code > 0 ? Keyboard.getKeyName(code) : null;
        // Keyboard.getKeyName can return null for a code with no name, so "" is returned in that
        // case as well.
        return name == null ? "" : name;
    }

    @Override public boolean rawKeyDown(int code) {
        // Keyboard.isCreated is checked first because Keyboard.isKeyDown cannot be used before the
        // keyboard has been created.
        return code > 0 && Keyboard.isCreated()
                && Keyboard.isKeyDown(code);
    }

    @Override public Object armor(int slot) {
        // The index is reversed, so slot 0 reads entry 3 and slot 3 reads entry 0; slot must lie
        // between 0 and 3.
        return mc.field_10310.field_3999.field_3965[3 - slot];
    }

    @Override public Object heldItem() {
        return mc.field_10310.method_3179();
    }

    @Override public float durability(Object stack) {
        class_1071 s = (class_1071) stack;
        // Fraction of durability left, where method_3441 is the maximum and method_3439 the amount
        // used; 250 and 50 give 200/250 = 0.8. Stacks failing method_3436 or with a maximum of 0
        // or less return -1, which also avoids dividing by zero.
        return (s.method_3436() && s.method_3441() > 0)
                ? (float) (s.method_3441() - s.method_3439()) / s.method_3441() : -1.0F;
    }

    @Override public int durabilityLeft(Object stack) {
        class_1071 s = (class_1071) stack;
        // Unlike durability, this makes no check, so it works out the difference for any stack.
        return s.method_3441() - s.method_3439();
    }

    @Override public int stackSize(Object stack) {
        return ((class_1071) stack).field_4376;
    }

    @Override public float gamma() {
        return mc.field_3823.field_959;
    }

    @Override public void setGamma(float value) {
        mc.field_3823.field_959 = value;
    }

    @Override public File configDir() {
        return new File(mc.field_3762, "config");
    }

    @Override public void click() {
        mc.method_6630().method_7121(class_1895.method_7052(new class_1653("gui.button.press"), 1.0F));
    }

    @Override public void setLook(float yaw, float pitch) {
        // Yaw and pitch are each written to two fields, so the one yaw() and pitch() read and its
        // companion hold the same value.
        mc.field_10310.field_3258 = yaw;
        mc.field_10310.field_3194 = yaw;
        mc.field_10310.field_3193 = pitch;
        mc.field_10310.field_3195 = pitch;
    }

    @Override public int selfHurtTime() {
        return mc.field_10310.field_6773;
    }

    @Override public void setSelfHurtTime(int value) {
        mc.field_10310.field_6773 = value;
    }

    @Override public float selfHealth() {
        return mc.field_10310.method_6122();
    }

    @Override public float sensitivity() {
        return mc.field_3823.field_972;
    }

    @Override public void setSensitivity(float value) {
        mc.field_3823.field_972 = value;
    }

    /**
     * Offsets are measured from the player's position raised by method_2544 to the target's middle
     * height (half of field_3207). Health adds method_6134, the value absorption() reads, to
     * method_6122.
     */
    private Backend.Ent describe(class_1699 e) {
        double ex = mc.field_10310.field_3252;
        double ey = mc.field_10310.field_3253 + mc.field_10310.method_2544();
        double ez = mc.field_10310.field_3254;
        Backend.Ent ent = new Backend.Ent();
        ent.id = e.method_8365();
        ent.uuid = e.method_6099();
        ent.name = e.method_6344().method_7471();
        ent.player = e instanceof class_988;
        ent.health = e.method_6122() + e.method_6134();
        ent.maxHealth = e.method_6125();
        ent.hurtTime = e.field_6773;
        ent.armor = e.method_2601();
        ent.dx = e.field_3252 - ex;
        ent.dy = e.field_3253 + e.field_3207 / 2.0 - ey;
        ent.dz = e.field_3254 - ez;
        ent.distance = Math.sqrt(ent.dx * ent.dx + ent.dy * ent.dy + ent.dz * ent.dz);
        // distance from the eyes to the nearest point of the hitbox, not the center
        class_231 box = e.method_10945();
        // Distance to the box on each axis is 0 when the point lies between the faces; for a box
        // from x 5 to 6 and ex 3 the terms are 2 and -3, so nx is 2.
        double nx = Math.max(Math.max(box.field_582 - ex, 0), ex - box.field_585);
        double ny = Math.max(Math.max(box.field_583 - ey, 0), ey - box.field_586);
        double nz = Math.max(Math.max(box.field_584 - ez, 0), ez - box.field_587);
        ent.reach = Math.sqrt(nx * nx + ny * ny + nz * nz);
        return ent;
    }

    /**
     * Keeps living class_1699 entities in the player's box grown by range, skipping the player,
     * entities flagged field_3204 or method_4446, and any with health at or below 0. When mobs is
     * false only class_988 entities stay. There is no radius check, so results can lie up to range
     * along every axis.
     */
    @Override public List<Backend.Ent> nearby(double range, boolean mobs) {
        List<Backend.Ent> list = new ArrayList<Backend.Ent>();
        class_231 area = mc.field_10310.method_10945().method_587(range, range, range);
        for (class_1699 e : mc.field_3803.method_3617(class_1699.class, area)) {
            if (e == mc.field_10310 || e.field_3204 || e.method_6122() <= 0.0F || e.method_4446()) continue;
            if (!mobs && !(e instanceof class_988)) continue;
            list.add(describe(e));
        }
        return list;
    }

    @Override public Backend.Ent entity(int id) {
        if (!inWorld()) return null;
        Object e = mc.field_3803.method_2133(id);
        // Null when the id is unknown, when it does not name a class_1699, or when that entity has
        // field_3204 set.
        return (e instanceof class_1699) && !((class_1699) e).field_3204 ? describe((class_1699) e) : null;
    }

    @Override public int crosshairEntity() {
        class_234 hit = mc.field_3822;
        // Returns the targeted entity's method_8365 value only when the hit type is field_603 and
        // an entity is present; every other case gives -1.
        return hit != null && hit.field_595 == class_234.class_235.field_603 && hit.field_601 != null
                ? hit.field_601.method_8365() : -1;
    }

    @Override public List<Backend.Effect> effects() {
        List<Backend.Effect> list = new ArrayList<Backend.Effect>();
        for (class_861 instance : mc.field_10310.method_6120()) {
            // The status is found by indexing field_3164 with method_2450; an empty entry falls
            // back to white and to icon -1.
            class_860 status = class_860.field_3164[instance.method_2450()];
            Backend.Effect effect = new Backend.Effect();
            effect.key = instance.method_2456();
            effect.name = class_1664.method_5934(instance.method_2456());
            effect.amplifier = instance.method_2455();
            effect.duration = instance.method_2453();
            effect.color = status == null ? 0xFFFFFF : status.method_2449();
            // Icon -1 means there is no icon to draw, either because the status is missing or
            // because method_2443 is false.
            effect.icon = status != null && status.method_2443() ? status.method_2444() : -1;
            list.add(effect);
        }
        return list;
    }

    private static String idOf(class_1071 stack) {
        // A null stack becomes "", which never equals a real id string in the count methods.
        return stack == null ? "" : String.valueOf(class_1069.field_6973.method_10555(stack.method_3421()));
    }

    @Override public String heldItemId() {
        return idOf(mc.field_10310.method_3179());
    }

    @Override public Object newStack(String itemId) {
        class_1069 item = (class_1069) class_1069.field_6973.method_4382(new class_1653(itemId));
        // Returns null when the registry has no item under that id, so callers must handle a
        // missing stack.
        return item == null ? null : new class_1071(item);
    }

    @Override public int countItem(String itemId) {
        int total = 0;
        for (class_1071 stack : mc.field_10310.field_3999.field_3964) {
            // Adds up field_4376 of each matching non-null stack in field_3964.
            if (stack != null && itemId.equals(idOf(stack))) total += stack.field_4376;
        }
        return total;
    }

    @Override public float fov() {
        return mc.field_3823.field_958;
    }

    @Override public void playSound(String name, float pitch, float volume) {
        // Placed at the view entity so distance attenuation does not mute the sound.
        class_864 view = mc.method_9388();
        // With no view entity the sound is placed at 0, 0, 0.
        float sx = view == null ? 0.0F : (float) view.field_3252;
        float sy = view == null ? 0.0F : (float) (view.field_3253 + view.method_2544());
        float sz = view == null ? 0.0F : (float) view.field_3254;
        mc.method_6630().method_7121(new class_1895(new class_1653(name), volume, pitch, sx, sy, sz));
    }

    @Override public void setWorldTime(long ticks) {
        mc.field_3803.method_3657(ticks);
    }

    @Override public void clearWeather() {
        mc.field_3803.method_3717(0.0F);
        mc.field_3803.method_6410(0.0F);
    }

    /**
     * Built on the first allItems call and never rebuilt, so the same list instance is returned
     * every time after that.
     */
    private List<Backend.ItemInfo> cachedItems;

    @Override public List<Backend.ItemInfo> allItems() {
        if (cachedItems == null) {
            List<Backend.ItemInfo> list = new ArrayList<Backend.ItemInfo>();
            for (Object idObj : class_1069.field_6973.method_7335()) {
                class_1069 item = (class_1069) class_1069.field_6973.method_4382((class_1653) idObj);
                if (item == null) continue;
                class_1071 stack = new class_1071(item);
                String name;
                // Some items throw while their name is looked up; those, and those with an empty
                // name, are listed under their registry id.
                try {
                    name = item.method_3383(stack);
                } catch (RuntimeException notANormalItem) {
                    name = String.valueOf(idObj);
                }
                if (name == null || name.isEmpty()) name = String.valueOf(idObj);
                Backend.ItemInfo info = new Backend.ItemInfo();
                info.key = String.valueOf(idObj);
                info.name = name;
                info.lower = name.toLowerCase(Locale.ROOT);
                info.stack = stack;
                list.add(info);
            }
            // Sorted by the lowercase name; Locale.ROOT keeps the case folding the same whatever
            // the default locale is, and Collections.sort keeps equal names in registry order.
            Collections.sort(list, new Comparator<Backend.ItemInfo>() {
                @Override public int compare(Backend.ItemInfo a, Backend.ItemInfo b) {
                    return a.lower.compareTo(b.lower);
                }
            });
            cachedItems = list;
        }
        return cachedItems;
    }

    @Override public Object itemStack(String key) {
        // healing_pots has no single item id; shown as a potion stack with a fixed damage value
        if ("healing_pots".equals(key)) {
            return new class_1071((class_1069) class_1069.field_6973.method_4382(new class_1653("minecraft:potion")),
                    1, 16453);
        }
        // Keys other than healing_pots go through newStack and can therefore yield null.
        return newStack(key);
    }

    @Override public String itemName(String key) {
        Object st = itemStack(key);
        // Falls back to the key itself when there is no stack, when the name lookup throws, or
        // when the name is empty.
        if (!(st instanceof class_1071)) return key;
        try {
            String n = ((class_1071) st).method_3421().method_3383((class_1071) st);
            return n == null || n.isEmpty() ? key : n;
        } catch (RuntimeException notANormalItem) {
            return key;
        }
    }

    /**
     * A stack counts only if its item is a class_1080, its method_3439 value passes
     * class_1080.method_3458, and one of its effects has the id class_860.field_3171.field_3157.
     */
    private static boolean isHealingPotion(class_1071 stack) {
        if (!(stack.method_3421() instanceof class_1080) || !class_1080.method_3458(stack.method_3439()))
            return false;
        List<?> effects = ((class_1080) stack.method_3421()).method_3460(stack);
        if (effects == null) return false;
        for (Object effect : effects) {
            if (effect instanceof class_861 && ((class_861) effect).method_2450() == class_860.field_3171.field_3157)
                return true;
        }
        return false;
    }

    /**
     * out is indexed in step with keys and is added to rather than set, so the caller must zero it
     * and size it to at least keys.size(). The keys "arrows", "golden_apples" and "healing_pots"
     * match groups; any other key must equal the item id exactly.
     */
    @Override public void countItems(List<String> keys, int[] out) {
        if (mc.field_10310 == null || keys.isEmpty()) return;
        for (class_1071 stack : mc.field_10310.field_3999.field_3964) {
            if (stack == null || stack.field_4376 <= 0) continue;
            String id = idOf(stack);
            boolean arrow = "minecraft:arrow".equals(id);
            boolean gapple = "minecraft:golden_apple".equals(id);
            // The potion check runs only for stacks whose id is the potion id.
            boolean healPot = !arrow && !gapple && "minecraft:potion".equals(id) && isHealingPotion(stack);
            for (int k = 0; k < keys.size(); k++) {
                String key = keys.get(k);
                boolean match = "arrows".equals(key) ? arrow
                        : "golden_apples".equals(key) ? gapple
                        : "healing_pots".equals(key) ? healPot
                        : key.equals(id);
                // One stack can add to several entries; with keys ["arrows", "minecraft:arrow"] a
                // stack of 16 arrows adds 16 to both.
                if (match) out[k] += stack.field_4376;
            }
        }
    }

    @Override public void openPauseMenu() {
        mc.method_2928(new class_385());
    }

    @Override public boolean isMultiplayerServer() {
        // True only when method_6625 returns an entry and method_2907 is false.
        return mc.method_6625() != null && !mc.method_2907();
    }

    @Override public String currentServerIp() {
        class_485 info = mc.method_6625();
        return info == null ? "" : info.field_1687;
    }

    @Override public List<Backend.ServerEntry> loadServers() {
        List<Backend.ServerEntry> list = new ArrayList<Backend.ServerEntry>();
        try {
            // A new class_486 is built on each call. A RuntimeException while reading returns the
            // entries gathered up to that point.
            class_486 sl = new class_486(mc);
            for (int i = 0; i < sl.method_1281(); i++) {
                class_485 info = sl.method_1274(i);
                if (info == null) continue;
                // -2 marks an entry that has not answered a ping yet
                info.field_1690 = -2L;
                Backend.ServerEntry e = new Backend.ServerEntry();
                // The display name falls back to the address when field_1686 is null; state 0
                // means not yet answered.
                e.name = info.field_1686 == null ? info.field_1687 : info.field_1686;
                e.ip = info.field_1687 == null ? "" : info.field_1687;
                e.state = 0;
                // The native entry is kept so pingServers, tickServerPing and joinServer can work
                // on it later.
                e.nativeRef = info;
                list.add(e);
            }
        } catch (RuntimeException ignored) {
        }
        return list;
    }

    /**
     * State for a single ping cycle, set by pingServers and cleared by stopServerPing.
     */
    private class_1848 serverPinger;
    private ExecutorService pingPool;
    private List<Backend.ServerEntry> activeEntries;

    @Override public void pingServers(List<Backend.ServerEntry> entries) {
        // Any earlier cycle is stopped first, so only one pinger and one pool exist at a time.
        stopServerPing();
        activeEntries = entries;
        serverPinger = new class_1848();
        // Four worker threads, so at most four pings run at once and the rest wait in the pool's
        // queue.
        pingPool = Executors.newFixedThreadPool(4);
        for (final Backend.ServerEntry entry : entries) {
            if (!(entry.nativeRef instanceof class_485)) {
                entry.state = -1;
                continue;
            }
            final class_485 info = (class_485) entry.nativeRef;
            pingPool.submit(new Runnable() {
                @Override public void run() {
                    try {
                        serverPinger.method_6855(info);
                    } catch (Throwable error) {
                        // A failed ping sets field_1690 to -1 as well as the state, so
                        // tickServerPing also sees the failure.
                        info.field_1690 = -1L;
                        entry.state = -1;
                    }
                }
            });
        }
    }

    /**
     * Runs method_6854 on each call and ignores its exceptions, then copies results into the
     * entries. Answered entries get state 1, or -2 when field_5148 is positive and not 47. Entries
     * already negative are skipped, so a final state no longer changes.
     */
    @Override public void tickServerPing() {
        if (serverPinger != null) {
            try {
                serverPinger.method_6854();
            } catch (RuntimeException ignored) {
            }
        }
        if (activeEntries == null) return;
        for (Backend.ServerEntry e : activeEntries) {
            if (!(e.nativeRef instanceof class_485) || e.state < 0) continue;
            class_485 info = (class_485) e.nativeRef;
            // field_1690 starts at -2 from loadServers, so a value of 0 or more means an answer
            // has arrived.
            if (info.field_1690 >= 0L) {
                e.state = (info.field_5148 != 47 && info.field_5148 > 0)
                        ? -2 : 1;
                e.ping = info.field_1690;
                e.playersText = info.field_1688 == null ? "" : info.field_1688.replaceAll("\u00a7.", "");
            } else if (info.field_1690 == -1L) {
                e.state = -1;
            }
        }
    }

    /**
     * Every field is null-checked, so this can be called repeatedly or before any cycle;
     * shutdownNow interrupts pings that are still running.
     */
    @Override public void stopServerPing() {
        if (serverPinger != null) {
            try { serverPinger.method_6857(); } catch (RuntimeException ignored) { }
            serverPinger = null;
        }
        if (pingPool != null) {
            pingPool.shutdownNow();
            pingPool = null;
        }
        activeEntries = null;
    }

    @Override public void joinServer(Backend.ServerEntry entry) {
        if (entry == null || !(entry.nativeRef instanceof class_485)) return;
        class_485 info = (class_485) entry.nativeRef;
        // Pinging is stopped before the switch so no pool threads keep running past it.
        stopServerPing();
        // screen to fall back to if the switch fails, also the connecting screen's parent
        class_376 after = new class_376(new class_624());
        try {
            // Calls method_3577 on the current world and method_2929 with null before opening the
            // class_472 screen; if any step throws, the error goes to standard error and the
            // fallback screen is opened instead.
            if (mc.field_3803 != null) mc.field_3803.method_3577();
            mc.method_2929((class_478) null);
            mc.method_2928(new class_472(after, mc, info));
        } catch (RuntimeException error) {
            System.err.println("[WelmeBex Utilities] Could not switch server: " + error);
            mc.method_2928(after);
        }
    }
}
