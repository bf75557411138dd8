/*
 * Hooks the client into Mod Menu: its config button builds a WelmebexConfigScreen through that
 * constructor, which receives the parent screen.
 */
package net.landavan.welmebex.client.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.landavan.welmebex.client.gui.WelmebexConfigScreen;

public class WelmebexModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return WelmebexConfigScreen::new;
    }
}
