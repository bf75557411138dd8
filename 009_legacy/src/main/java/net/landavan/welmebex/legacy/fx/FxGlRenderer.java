/*
 * Draws hit and aura effects into the 3D world and onto the HUD. renderWorld builds a camera basis
 * from yaw and pitch and switches to additive blending with depth writes off. It then walks
 * bursts, waves, sparks and each aura's layers, handing camera-relative positions to private
 * primitives that set a colour and emit immediate-mode quads, strips or rings. renderHud is a
 * separate pass: it paints screen-edge pulses and a combo banner through Glass and touches no 3D
 * state. The EntityPos callback is only queried while auras are drawn.
 */
package net.landavan.welmebex.legacy.fx;

import net.landavan.welmebex.legacy.glass.Glass;

import org.lwjgl.opengl.GL11;

/**
 * Draws combat feedback in the world with plain immediate mode OpenGL.
 *
 * Everything renders camera relative, interpolated at partial ticks. The
 * matrix stack and the texture, lighting, blend and cull state are saved
 * and restored around the pass.
 *
 * Two consumers share the pass: {@link HitFx} breakpoint geometry and the
 * {@link AuraFx} tier aura. For the aura's own bearer in first person, parts
 * that would sit in front of the view are skipped.
 */
public final class FxGlRenderer {

    private FxGlRenderer() {
    }

    /**
     * entityPos is dereferenced whenever an aura is present, so callers with auras must pass a
     * non-null resolver. Positions are only translated by the camera offset, never rotated, so the
     * current matrix must already hold the view rotation.
     */
    public static void renderWorld(HitFx hitFx, AuraFx auraFx, float pt, double camX, double camY, double camZ,
                                   float yawDeg, float pitchDeg, EntityPos entityPos) {
        // Both early returns run before any GL query or state change, so an empty frame costs
        // nothing and leaves state untouched.
        if (hitFx == null && auraFx == null) return;
        boolean hasHit = hitFx != null && hitFx.drawsWorld()
                && (!hitFx.bursts().isEmpty() || !hitFx.sparks().isEmpty() || !hitFx.waves().isEmpty());
        boolean hasAura = auraFx != null && auraFx.auras().iterator().hasNext();
        if (!hasHit && !hasAura) return;

        double yawRad = Math.toRadians(yawDeg);
        double pitchRad = Math.toRadians(pitchDeg);
        /* view direction and a flat right vector to billboard against */
        float fx = (float) (-Math.sin(yawRad) * Math.cos(pitchRad));
        // Worked case: yaw 0 and pitch 0 give forward (0,0,1) and right (-1,0,0). The cross
        // product below then gives (0,-1,0). The quad and ring primitives are symmetric in the up
        // direction, so its sign does not change their shape.
        float fy = (float) -Math.sin(pitchRad);
        float fz = (float) (Math.cos(yawRad) * Math.cos(pitchRad));
        // Right stays horizontal whatever the pitch, which is why ry is passed as 0f to every
        // primitive below.
        float rx = (float) -Math.cos(yawRad);
        float rz = (float) -Math.sin(yawRad);
        /* camera up: forward cross right (right has no vertical component) */
        float ux = fy * rz;
        float uy = fz * rx - fx * rz;
        float uz = -fy * rx;

        // Only these four enable flags are read back. Depth mask and blend function are reset to
        // fixed values in the finally block.
        boolean tex = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);

        GL11.glPushMatrix();
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_LIGHTING);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND);
        // Additive blending: alpha scales how much colour is added, so overlapping effects
        // brighten rather than cover each other.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        GL11.glDepthMask(false);
        // The finally block restores state even if a consumer throws mid-pass.
        try {
            if (hasHit) {
                float op = hitFx.opacity();

                for (HitFx.Burst b : hitFx.bursts()) {
                    // Life is floored at 1 to avoid dividing by zero, and the ratio is capped at
                    // 1. Example: age 3, pt 0.5, life 10 gives 0.35. Scale is then 0.68 times
                    // size, and alpha is 0.65² = 0.4225 times strength and opacity.
                    float age = Math.min(1f, (b.age + pt) / Math.max(1, b.life));
                    float scale = b.size * (0.4f + 0.8f * age);
                    float a = (1f - age) * (1f - age) * b.strength * op;
                    float cx = (float) (b.x - camX);
                    float cy = (float) (b.y - camY);
                    float cz = (float) (b.z - camZ);
                    // The shape is chosen in order: flat bursts become a ground ring, types 1 and
                    // 3 a view-facing ring, type 5 a slash, and any other type a filled square.
                    if (b.flat) {
                        ringXZ(cx, cy, cz, scale * 0.55f, 0.08f, b.color, a);
                    } else if (b.type == 1 || b.type == 3) {
                        ringBillboard(cx, cy, cz, scale * 0.45f, 0.09f, rx, 0f, rz, ux, uy, uz, b.color, a);
                    } else if (b.type == 5) {
                        slashQuad(cx, cy, cz, scale * 0.55f, b.roll, rx, 0f, rz, ux, uy, uz, b.color, a);
                    } else {
                        billboardQuad(cx, cy, cz, scale * 0.4f, rx, 0f, rz, ux, uy, uz, b.color, a);
                    }
                }

                for (HitFx.Wave w : hitFx.waves()) {
                    // Radius grows linearly from 0 to reach. At age 0 the radius is 0, which
                    // ringXZ skips.
                    float age = Math.min(1f, (w.age + pt) / Math.max(1, w.life));
                    ringXZ((float) (w.x - camX), (float) (w.y - camY), (float) (w.z - camZ),
                            w.reach * age, 0.14f, w.color, (1f - age) * w.strength * 0.55f * op);
                }

                for (HitFx.Spark s : hitFx.sparks()) {
                    float age = Math.min(1f, (s.age + pt) / Math.max(1, s.life));
                    // Sparks alone are interpolated from their previous to current position.
                    // Bursts and waves are drawn at their stored position.
                    float sx = (float) (s.px + (s.x - s.px) * pt - camX);
                    float sy = (float) (s.py + (s.y - s.py) * pt - camY);
                    float sz = (float) (s.pz + (s.z - s.pz) * pt - camZ);
                    billboardQuad(sx, sy, sz, s.size * 1.8f, rx, 0f, rz, ux, uy, uz, s.color, (1f - age) * op);
                }
            }

            if (hasAura) {
                for (AuraFx.Aura a : auraFx.auras()) {
                    double[] p = entityPos.pos(a.id, pt);
                    // A null position drops the aura for this frame only.
                    if (p == null) continue;
                    float shown = a.prevShown + (a.shown - a.prevShown) * pt;
                    // The interpolated visibility gates every layer of the aura, not just the
                    // rings.
                    if (shown <= 0.01f) continue;
                    float px = (float) (p[0] - camX);
                    float py = (float) (p[1] - camY);
                    float pz = (float) (p[2] - camZ);
                    // hot is the aura colour mixed with white by HitFx.mix. Every layer after the
                    // ground ring uses it.
                    int hot = HitFx.mix(a.color, 0xffffff, 0.35f);

                    // Example: width 0.6 and shown 1 give a radius of 0.84 + 0.2 = 1.04, lifted
                    // 0.04 above the resolved position.
                    ringXZ(px, py + 0.04f, pz, a.width * 1.4f + 0.2f * shown, 0.07f, a.color, 0.45f * shown);

                    /* the band of energy fading in around the middle of the
                       body. Skipped for the bearer in first person. */
                    if (shown >= 0.25f && (!a.self || !a.firstPerson)) {
                        // The band fades in over shown 0.25 to 0.5. Shown 0.375 gives ramp 0.5.
                        float ramp = Math.min(1f, (shown - 0.25f) / 0.25f);
                        // Pulse swings between 0.7 and 1.0 with a period of 2π/0.25, about 25
                        // ticks.
                        float pulse = 0.85f + 0.15f * (float) Math.sin((a.age + pt) * 0.25f);
                        ringXZ(px, py + a.height * 0.5f, pz, a.width * 1.25f * pulse,
                                0.05f, hot, 0.28f * ramp);
                    }

                    for (AuraFx.Ember e : a.embers) {
                        // Ember and bolt coordinates are offsets from the entity position, so they
                        // follow it as it moves.
                        float ex = px + e.px + (e.x - e.px) * pt;
                        float ey = py + e.py + (e.y - e.py) * pt;
                        float ez = pz + e.pz + (e.z - e.pz) * pt;
                        float fade = Math.max(0f, 1f - (e.age + pt) / Math.max(1, e.life));
                        billboardQuad(ex, ey, ez, e.size * 2.2f, rx, 0f, rz, ux, uy, uz, hot, fade * 0.85f);
                    }

                    for (AuraFx.Bolt b : a.bolts) {
                        /* for the bearer in first person only strikes are drawn */
                        if (a.self && a.firstPerson && !b.strike) continue;
                        float fade = Math.max(0f, 1f - (b.age + pt) / Math.max(1, b.life));
                        // Bolt half-width is 0.35 of the stored width.
                        drawBolt(px + b.ax, py + b.ay, pz + b.az, px + b.bx, py + b.by, pz + b.bz,
                                b.width * 0.35f, ux, uy, uz, hot, fade * 0.9f);
                    }

                    for (AuraFx.Flash f : a.flashes) {
                        float age = Math.min(1f, (f.age + pt) / Math.max(1, f.life));
                        // Flash rings grow from 0.3 to 1.1 while fading linearly.
                        ringXZ(px + f.x, py + f.y, pz + f.z, 0.3f + 0.8f * age,
                                0.12f, hot, (1f - age) * 0.75f);
                    }
                }
            }
        } finally {
            // The blend function is reset to SRC_ALPHA, ONE_MINUS_SRC_ALPHA and the colour to
            // opaque white. The matrix is popped last, matching the push before the state changes.
            GL11.glDepthMask(true);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColor4f(1f, 1f, 1f, 1f);
            if (!blend) GL11.glDisable(GL11.GL_BLEND);
            if (cull) GL11.glEnable(GL11.GL_CULL_FACE);
            if (lighting) GL11.glEnable(GL11.GL_LIGHTING);
            if (tex) GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glPopMatrix();
        }
    }

    /**
     * Unpacks 0xRRGGBB and ignores the top byte. Alpha is clamped to [0,1]. Example: 0xFF8000
     * becomes (1, 0.502, 0).
     */
    private static void tint(int rgb, float alpha) {
        GL11.glColor4f(((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f,
                Math.max(0f, Math.min(1f, alpha)));
    }

    /**
     * Corners sit at ±r along right and up, giving a square of side 2r centred on the point.
     */
    private static void billboardQuad(float x, float y, float z, float r,
                                      float rx, float ry, float rz, float ux, float uy, float uz, int color, float alpha) {
        if (alpha <= 0.01f) return;
        tint(color, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(x - rx * r - ux * r, y - ry * r - uy * r, z - rz * r - uz * r);
        GL11.glVertex3f(x + rx * r - ux * r, y + ry * r - uy * r, z + rz * r - uz * r);
        GL11.glVertex3f(x + rx * r + ux * r, y + ry * r + uy * r, z + rz * r + uz * r);
        GL11.glVertex3f(x - rx * r + ux * r, y - ry * r + uy * r, z - rz * r + uz * r);
        GL11.glEnd();
    }

    /**
     * Rotates the right/up basis by roll within the view plane. The long axis has half-length r
     * and the short axis 0.2r, a 5:1 sliver. With roll 0 the long axis is along right.
     */
    private static void slashQuad(float x, float y, float z, float r, float roll,
                                  float rx, float ry, float rz, float ux, float uy, float uz, int color, float alpha) {
        if (alpha <= 0.01f) return;
        float cs = (float) Math.cos(roll);
        float sn = (float) Math.sin(roll);
        float ax = (rx * cs + ux * sn) * r;
        float ay = (ry * cs + uy * sn) * r;
        float az = (rz * cs + uz * sn) * r;
        float bx = (-rx * sn + ux * cs) * r * 0.2f;
        float by = (-ry * sn + uy * cs) * r * 0.2f;
        float bz = (-rz * sn + uz * cs) * r * 0.2f;
        tint(color, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(x - ax - bx, y - ay - by, z - az - bz);
        GL11.glVertex3f(x + ax - bx, y + ay - by, z + az - bz);
        GL11.glVertex3f(x + ax + bx, y + ay + by, z + az + bz);
        GL11.glVertex3f(x - ax + bx, y - ay + by, z - az + bz);
        GL11.glEnd();
    }

    /**
     * Horizontal annulus. The loop runs to i == segments, so the 25th vertex pair repeats the
     * first and closes the strip. If thick is at least r, inner clamps to 0 and the ring becomes a
     * disc.
     */
    private static void ringXZ(float x, float y, float z, float r, float thick, int color, float alpha) {
        if (alpha <= 0.01f || r <= 0.01f) return;
        tint(color, alpha);
        float inner = Math.max(0f, r - thick);
        int segments = 24;
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        for (int i = 0; i <= segments; i++) {
            double ang = Math.PI * 2d * i / segments;
            float cx = (float) Math.cos(ang);
            float cz = (float) Math.sin(ang);
            GL11.glVertex3f(x + cx * inner, y, z + cz * inner);
            GL11.glVertex3f(x + cx * r, y, z + cz * r);
        }
        GL11.glEnd();
    }

    /**
     * Same annulus as ringXZ but spanned by the right and up vectors, so it faces the camera, with
     * 20 segments.
     */
    private static void ringBillboard(float x, float y, float z, float r, float thick,
                                      float rx, float ry, float rz, float ux, float uy, float uz, int color, float alpha) {
        if (alpha <= 0.01f || r <= 0.01f) return;
        tint(color, alpha);
        float inner = Math.max(0f, r - thick);
        int segments = 20;
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        for (int i = 0; i <= segments; i++) {
            double ang = Math.PI * 2d * i / segments;
            float c = (float) Math.cos(ang);
            float s = (float) Math.sin(ang);
            float dx = rx * c + ux * s;
            float dy = ry * c + uy * s;
            float dz = rz * c + uz * s;
            GL11.glVertex3f(x + dx * inner, y + dy * inner, z + dz * inner);
            GL11.glVertex3f(x + dx * r, y + dy * r, z + dz * r);
        }
        GL11.glEnd();
    }

    /**
     * The ribbon is widened only along the up vector passed in. Its visible width therefore
     * depends on how far the segment runs across that vector.
     */
    private static void drawBolt(float ax, float ay, float az, float bx, float by, float bz,
                                 float w, float ux, float uy, float uz, int color, float alpha) {
        if (alpha <= 0.01f) return;
        tint(color, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex3f(ax - ux * w, ay - uy * w, az - uz * w);
        GL11.glVertex3f(bx - ux * w, by - uy * w, bz - uz * w);
        GL11.glVertex3f(bx + ux * w, by + uy * w, bz + uz * w);
        GL11.glVertex3f(ax + ux * w, ay + uy * w, az + uz * w);
        GL11.glEnd();
    }

    /**
     * Screen space feedback from a breakpoint: peripheral pulses and the
     * combo counter, drawn with the Glass surface helpers.
     */
    public static void renderHud(HitFx fx, int sw, int sh, boolean comboCounter) {
        // isEnabled gates the whole HUD pass, while the world pass checks only drawsWorld.
        if (fx == null || !fx.isEnabled()) return;

        if (fx.drawsScreen()) {
            for (HitFx.Pulse p : fx.pulses()) {
                // t falls linearly from 1 at age 0 to 0 at life, with life floored at 1.
                float t = 1f - (float) p.age / Math.max(1, p.life);
                // The alpha byte is round(55 × strength × t) placed above the RGB bits. Strength 1
                // and t 0.5 give 28.
                int c = (Math.round(55f * p.strength * t) << 24) | (p.color & 0x00ffffff);
                // Pulses of kind 4 get an 8 px frame, all others 4 px.
                int border = p.kind == 4 ? 8 : 4;
                Glass.fill(0, 0, sw, border, c);
                Glass.fill(0, sh - border, sw, border, c);
                // The side strips span only between the top and bottom strips, so corners are not
                // painted twice with doubled alpha.
                Glass.fill(0, border, border, sh - 2 * border, c);
                Glass.fill(sw - border, border, border, sh - 2 * border, c);
            }
        }

        // The banner needs a combo of at least 2 and a hit within the last 45 ticks.
        if (comboCounter && fx.combo() >= 2 && fx.ticksSinceHit() < 45) {
            int stage = fx.stage();
            // The stage colour is forced opaque so the label and rim are fully visible before the
            // rim's own alpha is applied.
            int accent = fx.stageColor() | 0xff000000;
            String label = fx.combo() + "x";
            String tag = HitFx.stageName(stage);
            String full = tag.isEmpty() ? label + " COMBO" : label + " " + tag;

            // Pop-in scale: 1.02 at tick 0, 0.96 at tick 2, and 0.9 from tick 4 on.
            float s = 0.9f + (fx.ticksSinceHit() < 4 ? 0.12f * (4 - fx.ticksSinceHit()) / 4f : 0f);
            int tw = Math.round(Glass.width(full, s, true));
            // 8 px padding on each side. The box is centred horizontally, 26 px below screen
            // centre.
            int bw = tw + 16;
            int bh = 18;
            int x = (sw - bw) / 2;
            int y = sh / 2 + 26;

            Glass.surface(x, y, bw, bh, 5, 0xB80E0F14);
            Glass.rim(x, y, bw, bh, 5, Glass.alpha(accent, 0.7f));
            // The label starts at the left padding and is vertically centred in the 18 px box.
            Glass.labelMid(full, x + 8, y + bh / 2f, accent, s, true);
        }
    }

    /**
     * Resolves an entity's world position at partial ticks, so this class
     * never needs to import Minecraft types.
     */
    public interface EntityPos {
        /** {x, y, z} at the given partial tick, or null if gone. */
        double[] pos(int entityId, float partialTicks);
    }
}
