/*
 * Fabric client entry point: on client initialization it registers LegacyHotkeys and logs one
 * line.
 */
package net.landavan.welmebex.legacy;

import java.util.logging.Logger;

import net.fabricmc.api.ClientModInitializer;

public final class WelmeBexLegacy implements ClientModInitializer {
    private static final Logger LOGGER = Logger.getLogger("WelmeBex Legacy");

    @Override
    public void onInitializeClient() {
        LegacyHotkeys.register();
        LOGGER.info("WelmeBex Legacy 1.8.9 initialized");
    }
}
