package net.landavan.welmebex.combatfix;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client entry point only; nothing here registers or configures the interpolation change.
 */
public final class CombatFixMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // The mixin does the work; this is just a visible confirmation of what's active.
        System.out.println("[WelmeBex CombatFix] active: MC-311974 (living entities use the 3-tick interpolation of 26.2)");
    }
}
