package net.landavan.welmebex.qol;

import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.QolConfig;
import net.landavan.welmebex.qol.modules.ArmorHud;
import net.landavan.welmebex.qol.modules.Clicks;
import net.landavan.welmebex.qol.modules.Combat;
import net.landavan.welmebex.qol.modules.CombatHitboxes;
import net.landavan.welmebex.qol.modules.CustomCrosshair;
import net.landavan.welmebex.qol.modules.EffectsHud;
import net.landavan.welmebex.qol.modules.Freelook;
import net.landavan.welmebex.qol.modules.Fullbright;
import net.landavan.welmebex.qol.modules.GlowingOrbs;
import net.landavan.welmebex.qol.modules.InfoHuds;
import net.landavan.welmebex.qol.modules.ItemSlots;
import net.landavan.welmebex.qol.modules.Keystrokes;
import net.landavan.welmebex.qol.modules.LowFire;
import net.landavan.welmebex.qol.modules.MacInput;
import net.landavan.welmebex.qol.modules.MotionBlur;
import net.landavan.welmebex.qol.modules.NoFovEffects;
import net.landavan.welmebex.qol.modules.NoHurtCam;
import net.landavan.welmebex.qol.modules.OpponentInfo;
import net.landavan.welmebex.qol.modules.PearlCooldown;
import net.landavan.welmebex.qol.modules.PerfMonitor;
import net.landavan.welmebex.qol.modules.PowerScouter;
import net.landavan.welmebex.qol.modules.SaturationBar;
import net.landavan.welmebex.qol.modules.SaturationHearts;
import net.landavan.welmebex.qol.modules.ScoreboardHud;
import net.landavan.welmebex.qol.modules.ServerSwitcher;
import net.landavan.welmebex.qol.modules.SmallShield;
import net.landavan.welmebex.qol.modules.TimeChanger;
import net.landavan.welmebex.qol.modules.ToggleKey;
import net.landavan.welmebex.qol.modules.Zoom;
import net.landavan.welmebex.qol.ui.ClickGuiScreen;
import net.landavan.welmebex.qol.ui.Draw;

/**
 * Entry point of the quality of life container: registers the module catalogue and
 * routes the host's hooks to it. The container never touches game internals
 * directly, all of it goes through Backend.
 */
public final class Qol {
    // LWJGL key codes.
    public static final int KEY_RSHIFT = 54;
    public static final int KEY_LALT = 56;
    public static final int KEY_C = 46;
    public static final int KEY_K = 37;
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_BACK = 14;

    /**
     * Overwritten by QolConfig.load from the stored menu_key, and written back on every save.
     */
    public static int menuKey = KEY_RSHIFT;

    /**
     * Null until init runs. frameStart, frameEnd and the draw hooks check for null, but tick,
     * onKey and onMouse assume init has already run.
     */
    private static Backend game;
    private static Freelook freelook;
    private static NoHurtCam noHurtCam;
    /** Sensitivity before a zoom dropped it, restored on the very next frame. */
    private static float savedSensitivity = -1;

    private Qol() {
    }

    /** The host's backend. */
    public static Backend game() {
        return game;
    }

    /**
     * Marks a module as bindable and sets its default key. QolConfig.read only restores a stored
     * key when hasKey is set, so this must run before QolConfig.load.
     */
    private static <T extends Module> T keyed(T module, int defaultKey) {
        module.hasKey = true;
        module.keyCode = defaultKey;
        return module;
    }

    /** Registers the catalogue and loads persisted state. */
    public static void init(Backend impl) {
        // Must be set first, because QolConfig.load finds its file through game().configDir().
        game = impl;
        // Registration order becomes the order of ticks, key dispatch and the saved entries.
        ModuleManager.register(new Keystrokes());
        ModuleManager.register(new InfoHuds.Cps());
        ModuleManager.register(new InfoHuds.Combo());
        ModuleManager.register(new InfoHuds.Reach());
        ModuleManager.register(new ArmorHud());
        noHurtCam = ModuleManager.register(new NoHurtCam());
        ModuleManager.register(new OpponentInfo());
        PowerScouter powerScouter = ModuleManager.register(new PowerScouter());
        keyed(powerScouter, KEY_K);
        ModuleManager.register(new EffectsHud());
        ModuleManager.register(new ItemSlots());
        ModuleManager.register(new PearlCooldown());
        ModuleManager.register(new SmallShield());
        ModuleManager.register(new ScoreboardHud());
        ModuleManager.register(new ServerSwitcher());
        ModuleManager.register(new InfoHuds.Fps());
        ModuleManager.register(new InfoHuds.Ping());
        ModuleManager.register(new InfoHuds.Coordinates());
        ModuleManager.register(new PerfMonitor());
        ModuleManager.register(new ToggleKey(true));
        ModuleManager.register(new ToggleKey(false));
        ModuleManager.register(new InfoHuds.Speed());
        freelook = ModuleManager.register(new Freelook());
        keyed(ModuleManager.register(new Zoom()), KEY_C);
        // Fullbright can be bound but ships unbound.
        keyed(ModuleManager.register(new Fullbright()), 0);
        ModuleManager.register(new LowFire());
        ModuleManager.register(new MotionBlur());
        ModuleManager.register(new NoFovEffects());
        ModuleManager.register(new MacInput());
        ModuleManager.register(new CombatHitboxes());
        ModuleManager.register(new GlowingOrbs());
        ModuleManager.register(new SaturationBar());
        ModuleManager.register(new SaturationHearts());
        ModuleManager.register(new CustomCrosshair());
        ModuleManager.register(new TimeChanger());
        // Runs last, so every registered module and its keyed flag already exist when stored state
        // is applied.
        QolConfig.load();
    }

    public static void tick() {
        // A failure here must not take the game loop down.
        try { Combat.tick(game); } catch (RuntimeException ignored) {}
        try { ModuleManager.tick(game); } catch (RuntimeException ignored) {}
        // Sits outside the try blocks. It writes only once pending changes are over a second old,
        // and shutdown forces the write.
        QolConfig.saveIfDue(false);
    }

    /** Per frame camera work, called before the 3D pass. */
    public static void frameStart() {
        if (game == null || !game.inWorld()) return;
        try {
            if (noHurtCam != null && noHurtCam.isEnabled()) noHurtCam.frame(game);
            if (freelook != null) freelook.frameStart(game);
            double scale = Zoom.mouseScale();
            // A negative savedSensitivity means nothing is held, so a second frameStart before
            // frameEnd cannot save the already scaled value. Example: sensitivity 0.5 with scale
            // 0.25 becomes 0.125 until frameEnd.
            if (scale < 1 && savedSensitivity < 0) {
                savedSensitivity = game.sensitivity();
                game.setSensitivity((float) (savedSensitivity * scale));
            }
        } catch (RuntimeException ignored) {}
    }

    /** Undoes the camera steering of frameStart, called after the 3D pass. */
    public static void frameEnd() {
        if (game == null) return;
        try {
            // This has no inWorld check, so a lowered sensitivity is still restored after the
            // world is left.
            if (savedSensitivity >= 0) {
                game.setSensitivity(savedSensitivity);
                savedSensitivity = -1;
            }
            if (freelook != null) freelook.frameEnd(game);
        } catch (RuntimeException ignored) {}
    }

    /** Per key press dispatch, skipped while a real screen owns the keys. */
    public static void onKey(int code, boolean down) {
        if (code <= 0) return; // Unknown keys get no bind dispatch.
        // The menu key opens the ClickGUI only while no screen is open. In that case the key never
        // reaches module binds, so a module sharing the key does not toggle.
        if (down && code == menuKey && !game.screenOpen()) {
            game.openScreen(new ClickGuiScreen(null));
            return;
        }
        ModuleManager.keyEvent(code, down, game.screenOpen());
    }

    /**
     * Counts clicks for the CPS readout and drives the combat modules.
     *
     * @param button 0 is attack, 1 is use
     */
    public static void onMouse(int button, boolean down) {
        // Only presses outside screens count. Releases are ignored.
        if (!down || game.screenOpen()) return;
        Clicks.onButton(button);
        if (button == 0) {
            Combat.onAttack(game);
        } else if (button == 1) {
            PearlCooldown.onUse(game);
        }
    }

    /** Stored settings are written on exit regardless of the save interval. */
    public static void shutdown() {
        QolConfig.saveIfDue(true);
    }

    /** HUD hook: the gameplay status readouts. */
    public static void drawStatus(int sw, int sh, boolean drawSaturation, boolean drawHearts) {
        Backend backend = game();
        if (backend == null || !backend.inWorld() || !backend.showsBars()) return;
        // finish runs in finally so the batch is always closed. An exception from a readout still
        // propagates to the host.
        Draw draw = Draw.create();
        try {
            if (drawSaturation) SaturationBar.draw(draw, backend, sh - 39, sw / 2 + 91);
            if (drawHearts) SaturationHearts.draw(draw, backend, sw, sh);
        } finally {
            draw.finish();
        }
    }

    /** World geometry pass, combat hitbox outlines. */
    public static void drawWorld(float partialTicks) {
        Backend backend = game();
        if (backend == null) return;
        CombatHitboxes.drawWorld(backend, partialTicks);
    }
}
