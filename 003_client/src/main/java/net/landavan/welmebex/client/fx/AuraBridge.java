/*
 * Connects the aura effect engine to the game world. Each client tick it picks up to ten of the
 * nearest visible players within 48 blocks and derives an intensity and color from each one's
 * cached or overridden elo. It reports them to the shared `AuraFx` singleton, then advances the
 * engine with an entity-position lookup. During rendering, `collect` turns the engine's auras,
 * wisps, bolts and flashes into camera-relative quads, interpolated by partial tick. `init`
 * installs the sound callback, which plays the registered zap sound at the engine's requested
 * position.
 */
package net.landavan.welmebex.client.fx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.landavan.welmebex.client.EloCacheManager;
import net.landavan.welmebex.client.WelmebexClientMod;
import net.landavan.welmebex.client.commands.DebugOverrides;
import net.landavan.welmebex.client.config.WelmebexConfigData;
import net.landavan.welmebex.client.model.PlayerStats;
import net.landavan.welmebex.client.util.TierColors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Adapter between {@link AuraFx} (engine) and the game's renderer/audio
 * (quads via {@link HitFxBridge#corners}, the "fx.aura_zap" sound); config is
 * resolved against {@code WelmebexConfigData.aura} here.
 */
final class AuraBridge {

    /**
     * Compared against squared distances, so the actual limit is 48 * 48 = 2304.
     */
    private static final double RANGE = 48;
    /**
     * Counts only players actually reported, not candidates looked at.
     */
    private static final int MAX_PLAYERS = 10;

    /**
     * Set by `init`; the sound callback skips playback while it is still null.
     */
    private static SoundEvent zap;

    private AuraBridge() {
    }

    /** Registers the zap sound and hooks it into the engine. */
    static void init() {
        // Dedicated aura zap sound.
        zap = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("welmebex", "fx.aura_zap"));
        // The callback ignores the engine's sound id and always plays the zap as a local,
        // undelayed sound at the given point.
        AuraFx.get().setSound((id, x, y, z, volume, pitch) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && zap != null) {
                mc.level.playLocalSound(x, y, z, zap, SoundSource.PLAYERS, volume, pitch, false);
            }
        });
    }

    /** Client tick: feed the engine the nearest players (by distance) and advance it. */
    @SuppressWarnings("deprecation")
    static void tick(Minecraft mc) {
        AuraFx fx = AuraFx.get();
        // With no world or player, the engine state is cleared so that no auras linger into the
        // next session.
        if (mc.level == null || mc.player == null) {
            fx.clear();
            return;
        }
        WelmebexConfigData cfg = WelmebexClientMod.getConfig();
        WelmebexConfigData.Aura a = cfg == null ? null : cfg.aura;
        // Without a config the engine keeps whatever settings it had before, and auras count as
        // enabled.
        if (a != null) {
            fx.configure(a.lightning, a.sounds, a.intensity, HitFxBridge.auraStyle());
        }
        boolean enabled = a == null || a.enabled;
        if (enabled) {
            Vec3 me = mc.player.position();
            List<AbstractClientPlayer> near = new ArrayList<>();
            for (AbstractClientPlayer p : mc.level.players()) {
                // Removed players, spectators and invisible players are dropped before the range
                // check.
                if (p.isRemoved() || p.isSpectator() || p.isInvisible()) {
                    continue;
                }
                if (p.position().distanceToSqr(me) <= RANGE * RANGE) {
                    near.add(p);
                }
            }
            // Nearest first, so the cap of ten keeps the closest players. The local player, at
            // distance 0, sorts to the front.
            near.sort(Comparator.comparingDouble(p -> p.position().distanceToSqr(me)));
            int n = 0;
            for (AbstractClientPlayer p : near) {
                if (n >= MAX_PLAYERS) {
                    break;
                }
                boolean self = p == mc.player;
                // Skipping your own aura via config uses `continue` before `n++`, so it frees a
                // slot for another player.
                if (self && a != null && !a.self) {
                    continue;
                }
                int elo = eloOf(p.getUUID(), self);
                float inten = AuraFx.strengthForElo(elo);
                // A debug intensity of zero or more replaces the elo-derived value, and only for
                // the local player.
                if (self && net.landavan.welmebex.client.commands.DebugOverrides.auraIntensity() >= 0) {
                    inten = net.landavan.welmebex.client.commands.DebugOverrides.auraIntensity();
                }
                // Players whose intensity is zero or below, e.g. those with no cached stats (elo
                // 0), are skipped and use no slot.
                if (inten <= 0f) {
                    continue;
                }
                // Elo of 800 or more takes the tier color, with the alpha byte masked off. Lower
                // elo uses one fixed base color.
                int base = elo >= 800 ? (TierColors.getEloColor(elo) & 0xFFFFFF) : 0xFB923C;
                // The first-person flag is only ever true for the local player; `collect` uses it
                // to hide the body column.
                boolean first = self && mc.options.getCameraType().isFirstPerson();
                fx.report(p.getId(), self, first, inten, AuraFx.glowColor(base), p.getBbHeight(), p.getBbWidth());
                n++;
            }
        }
        // Reporting still happens while paused, but the engine neither ages nor moves its effects.
        if (mc.isPaused()) {
            return; // game paused: the engine freezes too
        }
        // Entities that have left the level resolve to null positions.
        fx.tick(id -> {
            Entity e = mc.level.getEntity(id);
            return e == null ? null : new double[] {e.getX(), e.getY(), e.getZ()};
        });
    }

    /**
     * Display elo for the player: self may use the debug override; otherwise the cached
     * elo in the selected category, falling back to the highest one.
     */
    static int eloOf(UUID uuid, boolean self) {
        // A debug fake elo of zero or more overrides the cache, and only for the local player.
        if (self && net.landavan.welmebex.client.commands.DebugOverrides.fakeElo() >= 0) {
            return net.landavan.welmebex.client.commands.DebugOverrides.fakeElo();
        }
        try {
            net.landavan.welmebex.client.EloCacheManager cache = WelmebexClientMod.getCacheManager();
            // Stale entries are accepted. A player with no cached stats yields elo 0 and so gets
            // no aura.
            net.landavan.welmebex.client.model.PlayerStats st = cache == null ? null : cache.getStale(uuid);
            if (st == null) {
                return 0;
            }
            net.landavan.welmebex.client.model.PlayerStats.GamemodeStats g =
                    st.getGamemodeStats(WelmebexClientMod.getSelectedCategory());
            // Falls back to the best category when the selected one is missing or not positive,
            // e.g. selected 0 and best 1200 gives 1200.
            if (g == null || g.getElo() <= 0) {
                g = st.getHighestElo();
            }
            return g == null ? 0 : g.getElo();
        } catch (RuntimeException e) {
            // A cache failure must dim the aura (elo 0), not throw out of the tick.
            return 0;
        }
    }

    /**
     * Engine geometry (feet-relative) → world quads: rings horizontal, columns around the
     * body axis, particles as streaks along their velocity or camera-facing puffs.
     */
    static void collect(java.util.List<HitFxBridge.Quad> out, Minecraft mc, Vec3 cam, Vector3f right, Vector3f up,
            float pt) {
        // No world means no entities to anchor the auras to, so nothing is emitted.
        if (mc.level == null) {
            return;
        }
        for (AuraFx.Aura a : AuraFx.get().auras()) {
            Entity e = mc.level.getEntity(a.id);
            if (e == null) {
                continue;
            }
            // The interpolated position minus the camera gives camera-relative coordinates, which
            // every quad below uses.
            Vec3 p = e.getPosition(pt);
            float bx = (float) (p.x - cam.x);
            float by = (float) (p.y - cam.y);
            float bz = (float) (p.z - cam.z);
            // Blends last tick's value into this one, e.g. prevShown 0.4, shown 0.6 and pt 0.5
            // give 0.5.
            float shown = a.prevShown + (a.shown - a.prevShown) * pt;
            // The blended value as a whole percent, e.g. 0.5 becomes 50, passed to the fills.
            int p1 = Math.round(shown * 100);
            // brighter, white-mixed color for bolts and flashes
            int hot = HitFx.mix(a.color, 0xFFFFFF, 0.35f);
            // ground bloom: grows with intensity
            if (shown > 0.01f) {
                // The half-size grows from 1.275 at shown 0 to 2.55 at shown 1.
                float bloom = (0.85f + 0.85f * shown) * 1.5f;
                HitFxBridge.Quad q = new HitFxBridge.Quad();
                // The two axis vectors lie along world x and z, so the bloom lies flat just above
                // the feet.
                HitFxBridge.corners(q, bx, by + 0.03f, bz, bloom, 0f, 0f, 0f, 0f, bloom);
                // Alpha is 0.35 plus shown, capped at 1, e.g. shown 0.8 gives full alpha.
                HitFxBridge.fill(q, 7, a.color, Math.min(1f, 0.35f + shown), 0f, a.seed, p1);
                out.add(q);
            }
            // For your own aura in first person, the column is hidden and only strike bolts are
            // drawn.
            boolean hideBody = a.self && a.firstPerson;
            // body column fades in past 0.25 and reaches full alpha at 0.45
            if (shown >= 0.25f && !hideBody) {
                float rx = bx;
                float rz = bz;
                float len = (float) Math.sqrt(rx * rx + rz * rz);
                // The side axis is the camera-to-player horizontal direction turned by 90 degrees.
                // When the camera is straight above the player, the camera's right vector is used
                // instead.
                float sx = len < 1e-4f ? right.x : -rz / len;
                float sz = len < 1e-4f ? right.z : rx / len;
                float halfW = (a.width * 1.25f + 0.28f + 0.20f * shown) * 1.9f;
                float halfH = (a.height * 0.62f + 0.18f + 0.15f * shown) * 1.7f;
                // A ramp from 0 to 1: shown 0.25 gives 0, 0.35 gives 0.5, and 0.45 or more gives
                // 1.
                float al = Math.min(1f, (shown - 0.25f) / 0.20f);
                // two quads offset along the view normal, in front of and behind the body,
                // give the column some depth
                float nx = len < 1e-4f ? 0f : rx / len;
                // Unit horizontal direction from camera to player, falling back to +z in the same
                // degenerate case.
                float nz = len < 1e-4f ? 1f : rz / len;
                for (int layer = 0; layer < 2; layer++) {
                    // Layer 0 moves 0.55 away from the camera. Layer 1 moves 0.50 toward it at 90%
                    // size and alpha, with a shifted seed so the two differ.
                    float off = layer == 0 ? 0.55f : -0.50f;
                    float k = layer == 0 ? 1.00f : 0.90f;
                    HitFxBridge.Quad q = new HitFxBridge.Quad();
                    HitFxBridge.corners(q, bx + nx * off, by + a.height * 0.5f + 0.08f, bz + nz * off,
                            sx * halfW * k, 0f, sz * halfW * k, 0f, halfH * k, 0f);
                    HitFxBridge.fill(q, 6, a.color, (layer == 0 ? 1f : 0.9f) * al, 0f, a.seed + layer * 71, p1);
                    out.add(q);
                }
            }
            // wisps
            for (AuraFx.Ember ew : a.embers) {
                float px = bx + ew.px + (ew.x - ew.px) * pt;
                float py = by + ew.py + (ew.y - ew.py) * pt;
                float pz = bz + ew.pz + (ew.z - ew.pz) * pt;
                // A squared distance below 0.6 means within about 0.77 blocks of the camera.
                if (px * px + py * py + pz * pz < 0.6f) {
                    continue; // skip wisps too close to the camera
                }
                float vx = ew.vx, vy = ew.vy, vz = ew.vz;
                float sp = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
                // A wisp with no velocity gets a vertical streak direction instead of a division
                // by zero.
                if (sp < 1e-5f) {
                    vx = 0;
                    vy = 1;
                    vz = 0;
                    sp = 1f;
                }
                HitFxBridge.Quad q;
                // Style 2 and above draws puffs; lower styles draw streaks 3 × size long and 2.2 ×
                // size wide.
                if (AuraFx.get().style() >= 2) {
                    // Ethereal: camera-facing puff
                    float s = ew.size * 2.6f;
                    q = new HitFxBridge.Quad();
                    HitFxBridge.corners(q, px, py, pz, right.x * s, right.y * s, right.z * s,
                            up.x * s, up.y * s, up.z * s);
                } else {
                    float len = ew.size * 3.0f; // streak along the velocity
                    float dx = vx / sp * len;
                    float dy = vy / sp * len;
                    float dz = vz / sp * len;
                    q = side(px, py, pz, dx, dy, dz, ew.size * 2.2f, up);
                }
                // Remaining life fraction, e.g. age 5, pt 0.5 and life 11 give fade 0.5 and alpha
                // 0.45. A negative fade is clamped to 0.
                float fade = 1f - (ew.age + pt) / ew.life;
                HitFxBridge.fill(q, 9, HitFx.mix(a.color, 0xFFFFFF, 0.30f),
                        Math.max(0f, fade) * 0.9f, (ew.age + pt) / ew.life, ew.seed, 0);
                out.add(q);
            }
            for (AuraFx.Bolt b : a.bolts) {
                if (hideBody && !b.strike) {
                    continue; // in first person only strikes are drawn
                }
                float x1 = bx + b.ax, y1 = by + b.ay, z1 = bz + b.az;
                float x2 = bx + b.bx, y2 = by + b.by, z2 = bz + b.bz;
                float cx = (x1 + x2) * 0.5f, cy = (y1 + y2) * 0.5f, cz = (z1 + z2) * 0.5f;
                // The bolt becomes one quad centered on its segment midpoint, with the
                // half-segment as its long axis.
                HitFxBridge.Quad q = side(cx, cy, cz, (x2 - x1) * 0.5f, (y2 - y1) * 0.5f, (z2 - z1) * 0.5f,
                        b.width, up);
                HitFxBridge.fill(q, 8, hot, b.strike ? 1f : 0.85f,
                        (b.age + pt) / b.life, b.seed, p1);
                out.add(q);
            }
            // flashes last (topmost): horizontal ring + camera-facing flash
            for (AuraFx.Flash ef : a.flashes) {
                // Progress from 0 to 1 through the flash's life, shared by its ring and its flash
                // quad.
                float p01 = (ef.age + pt) / ef.life;
                HitFxBridge.Quad gr = new HitFxBridge.Quad();
                // Flat ring of half-size 1.1 at the flash point.
                HitFxBridge.corners(gr, bx + ef.x, by + ef.y, bz + ef.z, 1.1f, 0f, 0f, 0f, 0f, 1.1f);
                HitFxBridge.fill(gr, 1, hot, 0.8f, p01, ef.seed, 2);
                out.add(gr);
                HitFxBridge.Quad fl = new HitFxBridge.Quad();
                float s = 0.55f;
                // The camera-facing flash sits 0.25 above the ring.
                HitFxBridge.corners(fl, bx + ef.x, by + ef.y + 0.25f, bz + ef.z,
                        right.x * s, right.y * s, right.z * s, up.x * s, up.y * s, up.z * s);
                HitFxBridge.fill(fl, 0, hot, 0.7f, p01, ef.seed, 2);
                out.add(fl);
            }
        }
    }

    /** Quad of half-length (ax,ay,az) spanning {@code width}, sideways to the view direction;
     *  falls back to {@code up} when the axis points at the camera. */
    private static HitFxBridge.Quad side(float cx, float cy, float cz, float ax, float ay, float az,
            float width, Vector3f up) {
        // The center is camera-relative, so this cross product of axis and view vector is
        // perpendicular to both, and the quad faces the camera.
        float sx = ay * cz - az * cy;
        float sy = az * cx - ax * cz;
        float sz = ax * cy - ay * cx;
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // The cross product vanishes when the axis points along the line of sight, so the camera's
        // up vector is used instead.
        if (sl < 1e-5f) {
            sx = up.x;
            sy = up.y;
            sz = up.z;
            sl = 1f;
        }
        // Scales the side vector to length `width`.
        float k = width / sl;
        HitFxBridge.Quad q = new HitFxBridge.Quad();
        HitFxBridge.corners(q, cx, cy, cz, ax, ay, az, sx * k, sy * k, sz * k);
        return q;
    }
}
