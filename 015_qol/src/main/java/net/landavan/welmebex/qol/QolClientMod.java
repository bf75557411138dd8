/*
 * Sets up the client side of the utilities. It registers a key category and its keys, registers
 * every module with ModuleManager in a fixed order, loads the saved config, and adds a HUD layer
 * plus end-of-tick and shutdown handlers, then tries the optional feature-menu bridge. The order
 * matters: the category must exist before any key is made, and every module must be registered
 * before QolConfig.load, which only restores modules already listed. Each tick drains the menu and
 * HUD editor keys, runs combat and module work, and lets the config save once its debounce has
 * passed.
 */
package net.landavan.welmebex.qol;

import com.mojang.blaze3d.platform.InputConstants;

import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.QolConfig;
import net.landavan.welmebex.qol.modules.ArmorHud;
import net.landavan.welmebex.qol.modules.Combat;
import net.landavan.welmebex.qol.modules.CombatHitboxes;
import net.landavan.welmebex.qol.modules.CustomCrosshair;
import net.landavan.welmebex.qol.modules.EffectsHud;
import net.landavan.welmebex.qol.modules.EntityLighting;
import net.landavan.welmebex.qol.modules.Freelook;
import net.landavan.welmebex.qol.modules.Fullbright;
import net.landavan.welmebex.qol.modules.GlowingOrbs;
import net.landavan.welmebex.qol.modules.InfoHuds;
import net.landavan.welmebex.qol.modules.ItemSlots;
import net.landavan.welmebex.qol.modules.Keystrokes;
import net.landavan.welmebex.qol.modules.LowFire;
import net.landavan.welmebex.qol.modules.MacInput;
import net.landavan.welmebex.qol.modules.MotionBlur;
import net.landavan.welmebex.qol.modules.NoHurtCam;
import net.landavan.welmebex.qol.modules.OpponentInfo;
import net.landavan.welmebex.qol.modules.OptimizedRain;
import net.landavan.welmebex.qol.modules.PearlCooldown;
import net.landavan.welmebex.qol.modules.PowerScouter;
import net.landavan.welmebex.qol.modules.SaturationBar;
import net.landavan.welmebex.qol.modules.SaturationHearts;
import net.landavan.welmebex.qol.modules.ScoreboardHud;
import net.landavan.welmebex.qol.modules.ServerSwitcher;
import net.landavan.welmebex.qol.modules.ShaderPacks;
import net.landavan.welmebex.qol.modules.Shine;
import net.landavan.welmebex.qol.modules.Skybox;
import net.landavan.welmebex.qol.modules.SmallShield;
import net.landavan.welmebex.qol.modules.TimeChanger;
import net.landavan.welmebex.qol.modules.ToggleKey;
import net.landavan.welmebex.qol.modules.WeatherChanger;
import net.landavan.welmebex.qol.modules.WorldShare;
import net.landavan.welmebex.qol.modules.Zoom;
import net.landavan.welmebex.qol.ui.ClickGuiScreen;
import net.landavan.welmebex.qol.ui.HudEditorScreen;
import net.landavan.welmebex.qol.ui.HudRenderer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * WelmeBex Utilities. A quality-of-life set with its own module system, menu, HUD editor and
 * config, plus a registration into the WelmeBex feature menu when that registry is available.
 * Works with or without it.
 */
public final class QolClientMod implements ClientModInitializer {

    // All keys share this one category so the controls screen groups them together.
    private static KeyMapping.Category category;
    /**
     * Set once in onInitializeClient, so it is null until client init has run; the same holds for
     * hudEditorKey.
     */
    private static KeyMapping menuKey;
    private static KeyMapping hudEditorKey;

    /**
     * Gives other classes read access to the menu key, which is null if asked before
     * onInitializeClient.
     */
    public static KeyMapping menuKey() {
        return menuKey;
    }

    // Registers a key under the shared category.
    private static KeyMapping key(String name, int defaultKey) {
        // The translation key is "key.welmebex_qol." plus the name. Category must already be
        // registered, so every call to this comes after the line that sets it.
        return KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.welmebex_qol." + name, defaultKey, category));
    }

    @Override
    public void onInitializeClient() {
        // Must come before the first key(...) call, because key() reads this field and would
        // otherwise build every mapping with a null category.
        category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("welmebex_qol", "main"));
        // The value of InputConstants.UNKNOWN marks a key as unbound, so mappings given it start
        // with no key until the player assigns one.
        int unbound = InputConstants.UNKNOWN.getValue();
        // 344 is the glfw code for Right Shift; this key is read directly in tick rather than
        // through ModuleManager.
        menuKey = key("menu", 344); // Right Shift
        hudEditorKey = key("hud_editor", unbound);

        ModuleManager.register(new Keystrokes());
        ModuleManager.register(new InfoHuds.Cps());
        ModuleManager.register(new InfoHuds.Combo());
        ModuleManager.register(new InfoHuds.Reach());
        ModuleManager.register(new ArmorHud());
        ModuleManager.register(new NoHurtCam());
        ModuleManager.register(new OpponentInfo());
        // register hands back its argument with its own type, so the module can be kept here and
        // its key field set on the next line.
        Module powerScouter = ModuleManager.register(new PowerScouter());
        // With key set and holdKey false, ModuleManager.tick toggles this module on each press
        // made while no screen is open.
        powerScouter.key = key("power_scouter", 75); // K
        ModuleManager.register(new EffectsHud());
        ModuleManager.register(new ItemSlots());
        ModuleManager.register(new PearlCooldown());
        ModuleManager.register(new LowFire());
        ModuleManager.register(new GlowingOrbs());
        ModuleManager.register(new SaturationBar());
        ModuleManager.register(new SaturationHearts());
        ModuleManager.register(new ScoreboardHud());
        ModuleManager.register(new ServerSwitcher());
        ModuleManager.register(new WorldShare());
        ModuleManager.register(new SmallShield());
        ModuleManager.register(new CombatHitboxes());
        ModuleManager.register(new InfoHuds.Fps());
        ModuleManager.register(new InfoHuds.Ping());
        ModuleManager.register(new InfoHuds.Coordinates());
        // Two ToggleKey instances are registered, one per constructor flag; ModuleManager.byId
        // returns the first match, so they need distinct ids to be told apart in the config.
        ModuleManager.register(new ToggleKey(true));
        ModuleManager.register(new ToggleKey(false));
        ModuleManager.register(new InfoHuds.Speed());
        ModuleManager.register(new MacInput());
        // Each view module gets its own control. The value is the glfw keycode.
        Module freelook = ModuleManager.register(new Freelook());
        freelook.key = key("freelook", 342);        // Left Alt
        Module zoom = ModuleManager.register(new Zoom());
        zoom.key = key("zoom", 67);                 // C
        Module fullbright = ModuleManager.register(new Fullbright());
        fullbright.key = key("fullbright", unbound); // unbound by default
        ModuleManager.register(new CustomCrosshair());
        ModuleManager.register(new MotionBlur());
        // Its key is bound further down, once the rest of the modules are registered; a key
        // assigned at any point before the first tick is picked up.
        Module timeChanger = ModuleManager.register(new TimeChanger());
        ModuleManager.register(new Skybox());
        ModuleManager.register(new OptimizedRain());
        ModuleManager.register(new WeatherChanger());
        ModuleManager.register(new EntityLighting());
        ModuleManager.register(new Shine());
        ModuleManager.register(new ShaderPacks());
        timeChanger.key = key("time_changer", unbound);

        // Runs after the last register call, because load walks ModuleManager.all() and only fills
        // in modules already present. It restores enabled flags without running onEnable.
        QolConfig.load();
        Combat.init();

        // addLast places this layer after the HUD elements registered before it, and every HUD
        // module is drawn from this one callback.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("welmebex_qol", "hud"),
                (graphics, tickCounter) -> HudRenderer.drawIngame(graphics));

        // One shared end-of-tick handler drives keys, combat, every module and debounced saving,
        // in that order.
        ClientTickEvents.END_CLIENT_TICK.register(QolClientMod::tick);
        // The forced save writes changes still inside the one second debounce, which would
        // otherwise be lost on exit.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            QolConfig.saveIfDue(true);
            WorldShare.shutdown();
        });

        // Touching MainModBridge resolves QolFeatureRegistry; when the main mod lacks it this
        // throws a LinkageError, and catching it lets init finish without the menu entry.
        try {
            MainModBridge.register();
        } catch (LinkageError | RuntimeException e) {
            // RuntimeException is caught as well, so an error raised inside the registry calls
            // also only skips the menu button.
            System.err.println("[WelmeBex Utilities] WelmeBex has no utilities registry yet, the settings button is skipped.");
        }
    }

    /**
     * Called at the end of every client tick with the client instance.
     */
    private static void tick(Minecraft mc) {
        // The loop drains every press queued since the last tick; presses made while a screen is
        // open are consumed and dropped rather than kept for later.
        while (menuKey.consumeClick()) {
            if (mc.gui.screen() == null) ClickGuiScreen.open();
        }
        // Drained the same way as the menu key, and likewise opens only when no screen is showing.
        while (hudEditorKey.consumeClick()) {
            if (mc.gui.screen() == null) mc.setScreenAndShow(new HudEditorScreen(null));
        }
        // A RuntimeException from Combat.tick is swallowed so module ticks and saving still happen
        // this tick.
        try { Combat.tick(mc); } catch (RuntimeException ignored) {}
        // Runs every tick, also while a screen is open.
        ModuleManager.tick(mc);
        // A non-forced call saves only when something is dirty and more than 1000 ms have passed
        // since the first unsaved change.
        QolConfig.saveIfDue(false);
    }
}
