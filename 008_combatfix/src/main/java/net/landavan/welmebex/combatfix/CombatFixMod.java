/*
 * Client-side Fabric entry point whose only work is printing one startup line saying the combat
 * fix is active.
 */
package net.landavan.welmebex.combatfix;

import net.fabricmc.api.ClientModInitializer;

public final class CombatFixMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        System.out.println("[WelmeBex CombatFix] active: MC-311974 (entity interpolation length updateInterval + 1)");
    }
}
