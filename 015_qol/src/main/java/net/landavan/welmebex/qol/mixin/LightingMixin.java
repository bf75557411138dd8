/*
 * Makes Lighting implement LightingHook so a per-frame refresh can swap in custom entity light
 * directions. Each refresh asks EntityLighting to fill two vectors for the level entry and two for
 * the in-UI entry; a true result writes them to that entry's buffer, and the first false result
 * after use writes the stock directions back. The level entry is rewritten only when the
 * directions move or a stock update has replaced them since. Stock level lights are restored
 * through updateLevel with the last type the game passed in.
 */
package net.landavan.welmebex.qol.mixin;

import com.mojang.blaze3d.platform.Lighting;

import net.landavan.welmebex.qol.core.LightingHook;
import net.landavan.welmebex.qol.modules.EntityLighting;
import net.minecraft.world.level.CardinalLighting;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the level and in-UI entity light directions while
 * {@link EntityLighting} supplies them, and restores the stock directions
 * once it stops.
 */
@Mixin(Lighting.class)
public abstract class LightingMixin implements LightingHook {

    @Shadow
    @Final
    private static Vector3fc INVENTORY_DIFFUSE_LIGHT_0;
    @Shadow
    @Final
    private static Vector3fc INVENTORY_DIFFUSE_LIGHT_1;

    /**
     * Last type given to updateLevel, replayed when restoring stock level lights; DEFAULT until
     * the game first calls it.
     */
    @Unique
    private CardinalLighting.Type welmebexQol$type = CardinalLighting.Type.DEFAULT;
    /**
     * True while the LEVEL entry holds our directions; any stock updateLevel clears it through the
     * hook below, forcing a rewrite on the next refresh.
     */
    @Unique
    private boolean welmebexQol$level;
    @Unique
    private boolean welmebexQol$ui;

    /**
     * Scratch vectors reused on every refresh instead of allocated; lastA and lastB keep what was
     * last written to LEVEL.
     */
    @Unique private final Vector3f welmebexQol$a = new Vector3f();
    @Unique private final Vector3f welmebexQol$b = new Vector3f();
    @Unique private final Vector3f welmebexQol$lastA = new Vector3f();
    @Unique private final Vector3f welmebexQol$lastB = new Vector3f();
    @Unique private final Vector3f welmebexQol$uiA = new Vector3f();
    @Unique private final Vector3f welmebexQol$uiB = new Vector3f();

    @Shadow
    public abstract void updateLevel(CardinalLighting.Type type);

    @Shadow
    private void updateBuffer(Lighting.Entry entry, Vector3fc diffuseLight0, Vector3fc diffuseLight1) {
        throw new AssertionError();
    }

    @Inject(method = "updateLevel", at = @At("HEAD"))
    private void welmebexQol$levelType(CardinalLighting.Type type, CallbackInfo ci) {
        welmebexQol$type = type;
        welmebexQol$level = false;
    }

    @Override
    public void welmebexQol$refresh() {
        Vector3f a = welmebexQol$a;
        Vector3f b = welmebexQol$b;
        if (EntityLighting.levelLights(a, b)) {
            // Vector equals with a delta compares each component, so a shift of 0.00005 is ignored
            // and the buffer is not rewritten.
            if (!welmebexQol$level || !a.equals(welmebexQol$lastA, 1.0e-4f) || !b.equals(welmebexQol$lastB, 1.0e-4f)) {
                updateBuffer(Lighting.Entry.LEVEL, a, b);
                welmebexQol$lastA.set(a);
                welmebexQol$lastB.set(b);
                welmebexQol$level = true;
            }
        } else if (welmebexQol$level) {
            // Going through updateLevel also runs the HEAD hook, which clears the level flag.
            updateLevel(welmebexQol$type);
        }

        // UI lights are written on every refresh they are supplied, with no change check.
        if (EntityLighting.uiLights(welmebexQol$uiA, welmebexQol$uiB)) {
            updateBuffer(Lighting.Entry.ENTITY_IN_UI, welmebexQol$uiA, welmebexQol$uiB);
            welmebexQol$ui = true;
        } else if (welmebexQol$ui) {
            updateBuffer(Lighting.Entry.ENTITY_IN_UI, INVENTORY_DIFFUSE_LIGHT_0, INVENTORY_DIFFUSE_LIGHT_1);
            welmebexQol$ui = false;
        }
    }
}
