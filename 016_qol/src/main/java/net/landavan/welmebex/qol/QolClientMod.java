/*
 * Sets up the client side of the mod. It creates a key category and the key mappings, then
 * registers the feature modules with ModuleManager in a fixed order, attaching keys to some of
 * them and letting the Shaders module adopt the shader-related ones. After that it loads the
 * config, adds the HUD layer and the shulker tooltip hook, registers a per-tick handler and a
 * shutdown handler, and tries to connect to the main mod. Each client tick opens the menu or the
 * HUD editor when their keys are pressed, then runs combat, the module ticks, the config save
 * check and the profile self-test, in that order.
 */
package net.landavan.welmebex.qol;

import com.mojang.blaze3d.platform.InputConstants;

import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.ProfilesSelfTest;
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
import net.landavan.welmebex.qol.modules.JumpReset;
import net.landavan.welmebex.qol.modules.Keystrokes;
import net.landavan.welmebex.qol.modules.LowFire;
import net.landavan.welmebex.qol.modules.MacInput;
import net.landavan.welmebex.qol.modules.MotionBlur;
import net.landavan.welmebex.qol.modules.NoFovEffects;
import net.landavan.welmebex.qol.modules.NoHurtCam;
import net.landavan.welmebex.qol.modules.OpponentInfo;
import net.landavan.welmebex.qol.modules.OptimalAim;
import net.landavan.welmebex.qol.modules.OptimizedRain;
import net.landavan.welmebex.qol.modules.PearlCooldown;
import net.landavan.welmebex.qol.modules.PowerScouter;
import net.landavan.welmebex.qol.modules.SaturationBar;
import net.landavan.welmebex.qol.modules.SaturationHearts;
import net.landavan.welmebex.qol.modules.ScoreboardHud;
import net.landavan.welmebex.qol.modules.ServerSwitcher;
import net.landavan.welmebex.qol.modules.ShaderPacks;
import net.landavan.welmebex.qol.modules.Shaders;
import net.landavan.welmebex.qol.modules.ShieldStatus;
import net.landavan.welmebex.qol.modules.Shine;
import net.landavan.welmebex.qol.modules.ShulkerTooltip;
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
import net.fabricmc.fabric.api.client.rendering.v1.tooltip.TooltipComponentCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * All state is held in static fields, which are filled once by onInitializeClient and then read by
 * the static tick handler.
 */
public final class QolClientMod implements ClientModInitializer {
    /**
     * Stays null until onInitializeClient registers it, and key() reads it for every mapping it
     * builds.
     */
    private static KeyMapping.Category category;
    /**
     * These two bindings are polled directly in tick instead of being handed to a module.
     */
    private static KeyMapping menuKey;
    private static KeyMapping hudEditorKey;

    /**
     * Exposes the menu binding to other code, and returns null if onInitializeClient has not run
     * yet.
     */
    public static KeyMapping menuKey() {
        return menuKey;
    }

    /**
     * Requires category to be set first. The name becomes the translation key
     * "key.welmebex_qol.<name>", so each name must be unique.
     */
    private static KeyMapping key(String name, int defaultKey) {
        return KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.welmebex_qol." + name, defaultKey, category));
    }

    @Override
    public void onInitializeClient() {
        // The category has to be assigned before the first key() call, because every KeyMapping is
        // built with whatever category holds at that moment.
        category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("welmebex_qol", "main"));
        // This is the input code for no key. Bindings created with it start unbound and can still
        // be bound later in the controls settings.
        int unbound = InputConstants.UNKNOWN.getValue();
        menuKey = key("menu", 344);

        // The HUD editor has no default key.
        hudEditorKey = key("hud_editor", unbound);

        ModuleManager.register(new Keystrokes());
        ModuleManager.register(new InfoHuds.Cps());
        ModuleManager.register(new InfoHuds.Combo());
        ModuleManager.register(new InfoHuds.Reach());
        ModuleManager.register(new ArmorHud());
        ModuleManager.register(new NoHurtCam());
        ModuleManager.register(new OpponentInfo());
        // register hands back the module with its own type, so a key mapping can be stored on its
        // key field in the same statement.
        ModuleManager.register(new PowerScouter()).key = key("power_scouter", 75);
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
        ModuleManager.register(new OptimalAim());
        ModuleManager.register(new ShieldStatus());
        ModuleManager.register(new JumpReset());
        // Registered reflectively because Hit Effects are not available on every
        // Minecraft version.
        try {
            // The cast to Module and the reflective construction sit in one try. A missing class,
            // a class that fails to link, or a class that is not a Module only prints a message,
            // and the remaining registrations still run.
            ModuleManager.register((net.landavan.welmebex.qol.core.Module) Class
                    .forName("net.landavan.welmebex.qol.modules.HitEffects")
                    .getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            System.err.println("[WelmeBex Utilities] Hit Effects are not available on this Minecraft version.");
        }
        ModuleManager.register(new InfoHuds.Fps());
        ModuleManager.register(new InfoHuds.Ping());
        ModuleManager.register(new InfoHuds.Coordinates());

        // Two ToggleKey instances are registered, one built with true and one with false.
        ModuleManager.register(new ToggleKey(true));
        ModuleManager.register(new ToggleKey(false));
        ModuleManager.register(new InfoHuds.Speed());
        ModuleManager.register(new MacInput());

        ModuleManager.register(new Freelook()).key = key("freelook", 342);

        ModuleManager.register(new Zoom()).key = key("zoom", 67);
        ModuleManager.register(new NoFovEffects());

        ModuleManager.register(new Fullbright()).key = key("fullbright", unbound);

        ModuleManager.register(new CustomCrosshair());
        // The module is held in a variable so that its key can be assigned further down, once the
        // shader modules are registered.
        var time = ModuleManager.register(new TimeChanger());
        ModuleManager.register(new ShulkerTooltip());
        ModuleManager.register(new Shine());

        // The shader-related modules are adopted by the Shaders module.
        var shaders = ModuleManager.register(new Shaders());
        // Each module is registered first and then adopted, so it stays in ModuleManager and is
        // also attached to the Shaders module.
        shaders.adopt(ModuleManager.register(new Skybox()));
        shaders.adopt(ModuleManager.register(new OptimizedRain()));
        shaders.adopt(ModuleManager.register(new WeatherChanger()));
        shaders.adopt(ModuleManager.register(new MotionBlur()));
        shaders.adopt(ModuleManager.register(new EntityLighting()));
        shaders.adopt(ModuleManager.register(new ShaderPacks()));

        time.key = key("time_changer", unbound);
        // Loading runs after every registration and key assignment above, so every module
        // registered above already exists when the config is read.
        QolConfig.load();

        Combat.init();

        // The HUD is drawn as the last HUD layer. The lambda ignores the tick counter and passes
        // only the graphics context on.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("welmebex_qol", "hud"),
                (graphics, tickCounter) -> HudRenderer.drawIngame(graphics));
        // The shulker preview's tooltip data is drawn by its grid.
        TooltipComponentCallback.EVENT.register(ShulkerTooltip::grid);

        // tick runs at the end of every client tick and reads menuKey and hudEditorKey, so it
        // relies on onInitializeClient having already set both fields.
        ClientTickEvents.END_CLIENT_TICK.register(QolClientMod::tick);
        // Saves anything still dirty when the client stops.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // The shutdown save passes true, while the per-tick call passes false. flush then
            // runs, and WorldShare is shut down last.
            QolConfig.saveIfDue(true);
            QolConfig.flush();
            WorldShare.shutdown();
        });

        // Catching LinkageError lets startup finish when the bridge's classes cannot be linked, so
        // the rest of the mod keeps working without the settings button.
        try {
            MainModBridge.register();
        } catch (LinkageError | RuntimeException e) {
            System.err.println("[WelmeBex Utilities] WelmeBex has no utilities registry yet, the settings button is skipped.");
        }
    }

    /**
     * Keys are handled first, then combat, modules, config saving and the self-test. Only the
     * combat step is wrapped, so an exception from any later step is not caught here.
     */
    private static void tick(Minecraft client) {
        // The while loop drains every press queued since the last tick. Presses made while a
        // screen is open are therefore thrown away rather than carried into a later tick.
        while (menuKey.consumeClick()) {
            // Same guard as the HUD editor: never drop the modal menu onto (and over) an
            // already-open screen such as the inventory.
            if (client.gui.screen() == null) {
                ClickGuiScreen.open();
            }
        }
        while (hudEditorKey.consumeClick()) {
            // Never stack the editor onto (and over) an already-open screen such as the
            // inventory - the keybind is not gated by screen focus.
            if (client.gui.screen() == null) {
                // The editor is built with null as its argument.
                client.setScreenAndShow(new HudEditorScreen(null));
            }
        }
        // A failure in the combat tick must not break the rest of the client tick.
        try {
            Combat.tick(client);
        } catch (RuntimeException ignored) {
        }
        // The module ticks run after combat even if Combat.tick threw, because that exception is
        // swallowed above.
        ModuleManager.tick(client);
        // The non-forced save check runs on every tick, after the module ticks.
        QolConfig.saveIfDue(false);
        ProfilesSelfTest.tick(client);
    }
}
