/*
 * Connects the HitFx and AuraFx singletons to the client. The first tick or attack installs the
 * support flags, the accent supplier and the sound hooks. After that, each tick pushes config, the
 * viewer position, nearby players and the tracked target into them, and the two render hooks draw
 * whatever tick fed. Static fields hold the install flag and a cached accent colour: tick
 * refreshes the colour and the accent supplier reads it. onDisconnect empties both FX stores.
 */
package net.landavan.welmebex.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntSupplier;

import net.landavan.welmebex.legacy.fx.AuraFx;
import net.landavan.welmebex.legacy.fx.FxGlRenderer;
import net.landavan.welmebex.legacy.fx.FxStyle;
import net.landavan.welmebex.legacy.fx.HitFx;
import net.minecraft.class_1600;
import net.minecraft.class_1653;
import net.minecraft.class_1699;
import net.minecraft.class_1895;
import net.minecraft.class_389;
import net.minecraft.class_864;
import net.minecraft.class_988;

/**
 * Wires the hit and aura FX to the 1.8 client and drives them each tick/frame. Post-processing
 * is reported as unavailable; audio is played as plain repitched 1.8 sounds.
 */
public final class LegacyFxBridge {
    private LegacyFxBridge() {}

    /**
     * Guards ensureInit so the hooks are installed only once; nothing in this class resets it,
     * onDisconnect included.
     */
    private static boolean initialized;
    /**
     * Also the colour used for any Elo below 800.
     */
    private static int accent = 0xFB923C;   // cached Elo tier color for edge pulses
    /**
     * Counts ticks since the last accent refresh; tick resets it to 0 on reaching 40.
     */
    private static int accentTicks;

    private static void ensureInit() {
        if (initialized) return;
        initialized = true;
        HitFx fx = HitFx.get();
        fx.setSupported(true);
        fx.setPostAvailable(false);
        // The supplier reads the static field on every call, so accent changes made later by tick
        // reach HitFx without registering again.
        fx.setAccent(new IntSupplier() { public int getAsInt() { return accent; } });
        fx.setAudio(new HitFx.Audio() {
            public void play(String sound, float volume, float pitch) { playSound(sound, volume, pitch); }
        });
        // Aura sounds discard the x, y, z they are given and play through the same non-positional
        // path as hit sounds.
        AuraFx.get().setSound(new AuraFx.Sound() {
            public void play(String sound, double x, double y, double z, float volume, float pitch) {
                playSound(sound, volume, pitch);
            }
        });
    }

    private static void playSound(String id, float volume, float pitch) {
        class_1600 mc = class_1600.method_2965();
        if (mc == null || mc.method_6630() == null) return;
        // Unknown ids, and null, fall through to random.orb, because every equals test is false
        // for them.
        String name = "crit".equals(id) ? "random.anvil_land"
                : "kill".equals(id) ? "fireworks.blast"
                : "aura_zap".equals(id) ? "ambient.weather.thunder"
                : "combo_up".equals(id) ? "random.levelup"
                : "random.orb";
        // Any RuntimeException from building or playing the sound is swallowed, so a sound failure
        // never reaches the FX code that requested it.
        try {
            mc.method_6630().method_7121(class_1895.method_7052(new class_1653(name), pitch));
        } catch (RuntimeException ignored) {
        }
    }

    /** Reports an attack on a living entity, with whether it was a critical hit. */
    public static void onAttack(class_864 entity) {
        ensureInit();
        class_1600 mc = class_1600.method_2965();
        // Only class_1699 entities are reported; any other attack target is ignored.
        if (mc.field_10310 == null || !(entity instanceof class_1699)) return;
        // Crit holds only when field_3210 is above zero and both field_3197 and method_2467() are
        // false; for example, field_3210 at 0.4 with both false gives a crit.
        boolean crit = mc.field_10310.field_3210 > 0.0F && !mc.field_10310.field_3197
                && !mc.field_10310.method_2467();
        HitFx.get().onAttack(entity.method_8365(), crit, ((class_1699) entity).field_6773);
    }

    /** Drop pending/active hit and aura state on disconnect. */
    public static void onDisconnect() {
        HitFx.get().clear();
        AuraFx.get().clear();
    }

    /** Per client tick: sync all FX components to the fight + config, cache the accent color. */
    public static void tick() {
        ensureInit();
        class_1600 mc = class_1600.method_2965();
        LegacyConfig cfg = LegacyConfig.get();
        HitFx fx = HitFx.get();
        // Configuration runs before the world check, so settings changes still apply while no
        // world is loaded.
        fx.configure(cfg.hitEffectsEnabled, cfg.hitEffectsWorld, cfg.hitEffectsScreen,
                cfg.hitEffectsSounds, cfg.hitEffectsIntensity, cfg.hitEffectsVolume, false,
                cfg.hitEffectsOpacity);
        AuraFx aura = AuraFx.get();
        aura.configure(cfg.auraLightning, cfg.auraSounds, cfg.auraIntensity,
                FxStyle.id(cfg.auraStyle));

        // With no world, both FX stores are cleared. When only the player is missing or
        // method_6629() is true, state is kept and the tick simply stops.
        if (mc.field_10310 == null || mc.field_3803 == null || mc.method_6629()) {
            if (mc.field_3803 == null) { fx.clear(); aura.clear(); }
            return;
        }

        // Elo tier accent: resolved only every ~2s, never per crosshair frame.
        if (++accentTicks >= 40) {
            accentTicks = 0;
            int elo = ProfileCache.cachedElo(
                    mc.field_10310.method_6099(), cfg.effectiveCategory());
            // Elo 1500 gives eloColor 0x38BDF8, and Elo 700 keeps the default. The first refresh
            // happens on the 40th call, so the default shows until then.
            accent = elo >= 800 ? eloColor(elo) : 0xFB923C;
        }

        // Elo Aura: report the ten nearest players within 48 blocks, nearest first.
        if (cfg.auraEnabled) {
            List<class_988> near = new ArrayList<>();
            for (Object o : mc.field_3803.field_4544) {
                class_988 p = (class_988) o;
                if (p.field_3204 || p.method_4446() || p.method_11249()) continue;
                // Compares the squared distance from method_2548 against 2304 (48 squared), which
                // avoids a square root.
                if (p.method_2548(mc.field_10310) > 48.0 * 48.0) continue;
                near.add(p);
            }
            // The comparator recomputes both distances on each comparison and sorts ascending, so
            // the nearest players come first.
            Collections.sort(near, new Comparator<class_988>() {
                public int compare(class_988 a, class_988 b) {
                    return Double.compare(a.method_2548(mc.field_10310),
                            b.method_2548(mc.field_10310));
                }
            });
            // seen counts only reported players, so a skipped self or a zero-power entry does not
            // use up a slot. With 12 players in range and the first two skipped, the next ten are
            // reported.
            int seen = 0;
            for (class_988 p : near) {
                if (seen >= 10) break;
                boolean self = p == mc.field_10310;
                if (self && !cfg.auraSelf) continue;
                int elo = ProfileCache.cachedElo(p.method_6099(),
                        cfg.effectiveCategory());
                float power = AuraFx.strengthForElo(elo);
                // An Elo whose strength is zero or less gets no aura.
                if (power <= 0.0F) continue;
                int base = elo >= 800 ? eloColor(elo) : 0xFB923C;
                int glow = AuraFx.glowColor(base);
                // The local player seen in first-person view.
                boolean fp = self && mc.field_3823.field_949 == 0;
                aura.report(p.method_8365(), self, fp, power, glow, p.field_3207, p.field_3206);
                seen++;
            }
        }
        // Resolves the current feet position of a reported entity by id.
        aura.tick(new AuraFx.Feet() {
            public double[] of(int id) {
                class_864 e = class_1600.method_2965().field_3803 == null
                        ? null : class_1600.method_2965().field_3803.method_2133(id);
                return e == null ? null
                        : new double[] { e.field_3252, e.field_3253, e.field_3254 };
            }
        });

        // Everything below feeds only the hit-FX; bail before any entity lookups if off.
        if (!fx.isEnabled()) return;

        // The viewer Y adds method_2544() to the feet height, as renderWorld does for the camera.
        fx.setViewer(mc.field_10310.field_3252,
                mc.field_10310.field_3253 + mc.field_10310.method_2544(),
                mc.field_10310.field_3254);
        fx.tick();

        // Feed the tracked target, or clear it when it is gone.
        fx.feedSelf(mc.field_10310.field_6773);
        // A negative id means nothing is tracked. Otherwise the target is fed, or reported as gone
        // with zeroed values when it no longer resolves to a class_1699 or has field_3204 set.
        int tid = fx.trackedTarget();
        if (tid >= 0) {
            class_864 e = mc.field_3803.method_2133(tid);
            if (e instanceof class_1699 && !e.field_3204) {
                class_1699 living = (class_1699) e;
                fx.feedTarget(true, living.method_2476(), living.field_6773,
                        e.field_3252, e.field_3253, e.field_3254, e.field_3207, e.field_3206);
            } else {
                fx.feedTarget(false, false, 0, 0.0, 0.0, 0.0, 0.0F, 0.0F);
            }
        }
    }

    /** World-pass hook: renders the FX from the interpolated camera position and rotation. */
    public static void renderWorld(float delta) {
        class_1600 mc = class_1600.method_2965();
        final class_864 cam = mc.method_9388();
        if (cam == null || mc.field_3803 == null) return;
        // Each coordinate blends linearly from the previous value to the current one by delta:
        // previous 10, current 14 and delta 0.25 give 11. The camera Y also adds method_2544().
        double camX = cam.field_3211 + (cam.field_3252 - cam.field_3211) * delta;
        double camY = cam.field_3212 + (cam.field_3253 - cam.field_3212) * delta + cam.method_2544();
        double camZ = cam.field_3213 + (cam.field_3254 - cam.field_3213) * delta;
        float yaw = cam.field_3194 + (cam.field_3258 - cam.field_3194) * delta;
        float pitch = cam.field_3195 + (cam.field_3193 - cam.field_3195) * delta;
        FxGlRenderer.renderWorld(HitFx.get(), AuraFx.get(), delta, camX, camY, camZ, yaw, pitch, new FxGlRenderer.EntityPos() {
            // Returns null for missing entities and for those with field_3204 set, interpolating
            // the others with the renderer's own delta.
            public double[] pos(int entityId, float d) {
                class_864 e = mc.field_3803.method_2133(entityId);
                if (e == null || e.field_3204) return null;
                return new double[] {
                        e.field_3211 + (e.field_3252 - e.field_3211) * d,
                        e.field_3212 + (e.field_3253 - e.field_3212) * d,
                        e.field_3213 + (e.field_3254 - e.field_3213) * d };
            }
        });
    }

    /** 2D HUD hook, sized to the scaled window. */
    public static void renderHud() {
        class_1600 mc = class_1600.method_2965();
        if (mc == null || mc.field_10310 == null || mc.field_3803 == null) return;
        // class_389 is built fresh on each call, so the size follows window changes; the scaled
        // width and height are truncated to int.
        class_389 res = new class_389(mc);
        FxGlRenderer.renderHud(HitFx.get(), (int) res.method_1047(), (int) res.method_1048(),
                LegacyConfig.get().hitEffectsComboCounter);
    }

    /** Accent color of the Elo tier. */
    static int eloColor(int e) {
        // Thresholds are tested from the highest down and the first match wins: 1850 fails 2000
        // and passes 1800, giving 0xFB7185. Anything below 1000 gets the same colour as the
        // default accent.
        if (e >= 2000) return 0xF97316;
        if (e >= 1800) return 0xFB7185;
        if (e >= 1600) return 0xA78BFA;
        if (e >= 1400) return 0x38BDF8;
        if (e >= 1200) return 0x22C55E;
        if (e >= 1000) return 0xFACC15;
        return 0xFB923C;
    }
}
