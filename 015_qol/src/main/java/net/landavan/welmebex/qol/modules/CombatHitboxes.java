/*
 * Restyles the debug entity hitbox lines for the entities it covers. box and the look-line helpers
 * take the vanilla style or color and return the configured color and width instead. box tells the
 * hitbox, server hitbox and eye line apart by their incoming stroke colors. instance holds the
 * last constructed module so the static methods can read its settings. While enabled, the module
 * can switch the hitbox debug entry on once, and on disable it switches the entry off only when it
 * was the one that turned it on.
 */
package net.landavan.welmebex.qol.modules;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;

public final class CombatHitboxes extends net.landavan.welmebex.qol.core.Module {
    /**
     * Set by the constructor. The static methods keep vanilla behavior while it is null or the
     * module is disabled.
     */
    private static CombatHitboxes instance;

    /**
     * Matched against the incoming stroke color in box to tell which part of the hitbox is being
     * drawn.
     */
    private static final int VANILLA_BOX = 0xFFFFFFFF;
    private static final int VANILLA_SERVER_BOX = 0xFF00FF00;
    private static final int VANILLA_EYE = 0xFFFF0000;

    private final Setting.Slider width = add(new Setting.Slider("width", "Line width", 1, 8, 0.5, 3.0, " px"));
    private final Setting.Tint boxColor = add(new Setting.Tint("box_color", "Box color", 1));
    private final Setting.Bool highlight = add(new Setting.Bool("highlight", "Color the entity you aim at", true));
    private final Setting.Tint targetColor = add(new Setting.Tint("target_color", "Aimed color", 2));
    private final Setting.Bool eyeLine = add(new Setting.Bool("eye_line", "Eye height line", true));
    private final Setting.Tint eyeColor = add(new Setting.Tint("eye_color", "Eye line color", 2));
    private final Setting.Bool look = add(new Setting.Bool("look", "Look direction", true));
    private final Setting.Tint lookColor = add(new Setting.Tint("look_color", "Look direction color", 5));
    private final Setting.Bool playersOnly = add(new Setting.Bool("players_only", "Players only", false));
    private final Setting.Bool autoShow = add(new Setting.Bool("auto_show", "Show hitboxes while on", true));

    /**
     * shownByUs records that this module switched the debug entry on, so disabling won't hide
     * hitboxes the player turned on. checked limits the auto-show to one attempt per enable.
     */
    private boolean shownByUs;
    private boolean checked;

    public CombatHitboxes() {
        super("combat_hitboxes", "Combat Hitboxes", "Thick, colored hitboxes; the one you aim at turns red.",
                Category.PVP, "HB", false);
        instance = this;
    }

    @Override
    public void tick(Minecraft mc) {
        // Waits until debugEntries exists, then acts only once.
        if (checked || mc.debugEntries == null) return;
        checked = true;
        if (autoShow.value && !mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES)) {
            // Whatever toggleStatus returns becomes the flag that onDisable checks before
            // switching the entry back off.
            shownByUs = mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
        }
    }

    @Override
    protected void onEnable() {
        checked = false;
    }

    @Override
    protected void onDisable() {
        Minecraft mc = Minecraft.getInstance();
        // Toggles only while the entry is still on, so an entry the player already switched off is
        // not switched back on.
        if (shownByUs && mc.debugEntries != null && mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES))
            mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
        shownByUs = false;
        checked = false;
    }

    private static boolean applies(Entity entity) {
        CombatHitboxes m = instance;
        // With playersOnly set, non-player entities keep vanilla styling.
        return m != null && m.isEnabled() && entity != null && (!m.playersOnly.value || entity instanceof Player);
    }

    private static boolean aimedAt(Entity entity) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // The entity counts as aimed at if it is either the crosshair pick entity or the entity in
        // the current hit result.
        return mc.crosshairPickEntity == entity
                || (mc.hitResult instanceof EntityHitResult hit) && hit.getEntity() == entity;
    }

    public static GizmoStyle box(Entity entity, GizmoStyle vanilla) {
        if (!applies(entity)) return vanilla;
        CombatHitboxes m = instance;
        float w = (float) m.width.value;
        int color = vanilla.stroke();
        // Returning null drops the eye line when it is turned off. The 0.7 factor thins the line,
        // with a minimum of 1; for example, width 3 gives 2.1.
        if (color == VANILLA_EYE)
            return m.eyeLine.value ? GizmoStyle.stroke(m.eyeColor.argb(), Math.max(1f, w * 0.7f)) : null;
        if (color == VANILLA_BOX || color == VANILLA_SERVER_BOX)
            return GizmoStyle.stroke(m.highlight.value && aimedAt(entity) ? m.targetColor.argb() : m.boxColor.argb(), w);
        // Any other stroke keeps its color and only takes the configured width.
        return GizmoStyle.stroke(color, w);
    }

    public static boolean showLook(Entity entity) {
        // Returns true for uncovered entities, so their look line is still drawn.
        return !applies(entity) || instance.look.value;
    }

    public static int lookColor(Entity entity, int vanilla) {
        return applies(entity) ? instance.lookColor.argb() : vanilla;
    }

    public static float lookWidth(Entity entity) {
        // -1 means no override for uncovered entities. Width 1 gives max(1.0, 0.7) = 1.
        return applies(entity) ? (float) Math.max(1.0, instance.width.value * 0.7) : -1f;
    }
}
