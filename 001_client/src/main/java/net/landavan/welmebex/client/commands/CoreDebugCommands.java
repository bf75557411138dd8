/*
 * Attaches the hit-effect debug actions to DebugCommandRegistry, each with its tab-completion
 * choices; register() does this once per run, guarded by a static flag. The effect and effects
 * actions talk to the HitFx singleton. elo, aura, style and aurastyle validate their one argument
 * and store it in DebugOverrides, where -1 means no override. Each handler reports only through
 * the Output it is given and stops at the first error it prints.
 */
package net.landavan.welmebex.client.commands;

import java.util.Locale;

import net.landavan.welmebex.client.fx.FxStyle;
import net.landavan.welmebex.client.fx.HitFx;

/**
 * Debug actions for the hit effects: fire a preview in front of the player,
 * list the effect state and set session-only overrides for Elo, aura and
 * style.
 */
public final class CoreDebugCommands {

    /**
     * effect() validates its argument against this array, and the same array feeds its tab
     * completion, so adding an entry here enables both.
     */
    private static final String[] EFFECTS = {"hit", "crit", "combo", "kill", "hurt"};

    /**
     * The flag is read and set inside the synchronized register(), so a repeated call returns at
     * once instead of registering the actions again.
     */
    private static boolean registered;

    private CoreDebugCommands() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;

        DebugCommandRegistry.register("effect", "effect <hit|crit|combo|kill|hurt>",
                "Fire one hit effect in front of you.",
                CoreDebugCommands::effect,
                DebugCommandRegistry.choices(EFFECTS));

        DebugCommandRegistry.register("effects", "effects",
                "List the effect settings and what is running.",
                (args, out) -> effects(out));

        DebugCommandRegistry.register("elo", "elo <value|off>",
                "Fake your own Elo for this session (effect colour, aura).",
                CoreDebugCommands::elo,
                DebugCommandRegistry.choices("off", "1000", "1500", "2000", "2500"));

        DebugCommandRegistry.register("aura", "aura <0-100|off>",
                "Force the aura strength for this session.",
                CoreDebugCommands::aura,
                DebugCommandRegistry.choices("off", "25", "50", "75", "100"));

        // The completion list is "off" followed by every FxStyle name, so n style names give an
        // array of n + 1 entries; the hit-style and aura-style actions share it.
        String[] styles = new String[FxStyle.names().size() + 1];
        styles[0] = "off";
        for (int i = 0; i < FxStyle.names().size(); i++) styles[i + 1] = FxStyle.names().get(i);

        DebugCommandRegistry.register("style", "style <name|off>",
                "Force the look of the hit effects for this session.",
                (args, out) -> style(args, out, false),
                DebugCommandRegistry.choices(styles));

        DebugCommandRegistry.register("aurastyle", "aurastyle <name|off>",
                "Force the look of the aura for this session.",
                (args, out) -> style(args, out, true),
                DebugCommandRegistry.choices(styles));
    }

    private static void effect(String[] args, DebugCommandRegistry.Output out) {
        // Lowercasing lets "CRIT" match "crit". A missing argument becomes "", which matches no
        // effect and leads to the usage error.
        String kind = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        boolean known = false;
        // The loop runs over all five entries, and known ends up true if any of them equals the
        // argument.
        for (String e : EFFECTS) known |= e.equals(kind);
        if (!known) {
            out.error("Usage: /welmebex debug effect <hit|crit|combo|kill|hurt>");
            return;
        }

        HitFx fx = HitFx.get();
        // Because of short-circuiting, playPreview only runs on a supported build, and a false
        // from either check leads to the same error line.
        if (!fx.isSupported() || !fx.playPreview(kind)) {
            out.error("Hit effects need the Minecraft 26.3 build of the mod.");
            return;
        }
        out.success("Effect fired: " + kind);

        // A preview plays even when the real effects are switched off in the
        // settings, so say why nothing will happen in-game.
        if (!fx.isEnabled()) out.info("Hit effects are switched off in the settings, real hits stay silent.");
    }

    private static void effects(DebugCommandRegistry.Output out) {
        HitFx fx = HitFx.get();
        out.value("Supported", fx.isSupported() ? "yes" : "no (needs 26.3)");
        out.value("Enabled", onOff(fx.isEnabled()));
        out.value("World shader", onOff(fx.postActive()));
        out.value("Particles", onOff(fx.drawsWorld()));
        out.value("Screen", onOff(fx.drawsScreen()));
        out.value("Running", fx.waves().size() + " waves, " + fx.bursts().size() + " bursts, "
                + fx.sparks().size() + " sparks, " + fx.pulses().size() + " pulses");
        out.value("Combo", fx.combo() + " (stage " + fx.stage() + ", best " + fx.bestCombo() + ")");

        int elo = DebugOverrides.fakeElo();
        float aura = DebugOverrides.auraIntensity();
        // A negative override shows as "off". Aura is stored as a 0-1 fraction and printed as a
        // rounded percent, so 0.75 shows as "75%".
        out.value("Overrides", "elo " + (elo < 0 ? "off" : String.valueOf(elo))
                + ", aura " + (aura < 0 ? "off" : Math.round(aura * 100) + "%"));
    }

    private static void elo(String[] args, DebugCommandRegistry.Output out) {
        if (args.length == 0) {
            out.error("Usage: /welmebex debug elo <value|off>");
            return;
        }
        // "off" is matched case-insensitively and stored as -1, the value DebugOverrides treats as
        // no override.
        if (args[0].equalsIgnoreCase("off")) {
            DebugOverrides.setFakeElo(-1);
            out.success("Fake Elo off, your real rating is used again.");
            return;
        }
        // parse() uses -1 both for non-numbers and for out-of-range values, while 0 stays valid;
        // "6000" or "abc" both give the error below.
        int value = parse(args[0], 0, 5000);
        if (value < 0) {
            out.error("Elo must be a number from 0 to 5000.");
            return;
        }
        DebugOverrides.setFakeElo(value);
        out.success("Fake Elo " + value + " for this session.");
    }

    private static void aura(String[] args, DebugCommandRegistry.Output out) {
        if (args.length == 0) {
            out.error("Usage: /welmebex debug aura <0-100|off>");
            return;
        }
        if (args[0].equalsIgnoreCase("off")) {
            DebugOverrides.setAuraIntensity(-1);
            out.success("Aura override off.");
            return;
        }
        int value = parse(args[0], 0, 100);
        if (value < 0) {
            out.error("Aura strength must be a number from 0 to 100.");
            return;
        }
        // The percent becomes a fraction before storage, so 50 is stored as 0.5f.
        DebugOverrides.setAuraIntensity(value / 100f);
        out.success("Aura strength " + value + "% for this session.");
    }

    private static void style(String[] args, DebugCommandRegistry.Output out, boolean aura) {
        String what = aura ? "Aura style" : "Hit style";
        // The argument must be "off" or a name FxStyle.known accepts; anything else, or no
        // argument, prints a usage line that lists every style name.
        if (args.length == 0 || (!args[0].equalsIgnoreCase("off") && !FxStyle.known(args[0]))) {
            out.error("Usage: /welmebex debug " + (aura ? "aurastyle" : "style")
                    + " <" + String.join("|", FxStyle.names()) + "|off>");
            return;
        }
        // "off" maps to -1, which clears the override; a known name is stored as the id FxStyle.id
        // returns for it.
        int id = args[0].equalsIgnoreCase("off") ? -1 : FxStyle.id(args[0]);
        if (aura) DebugOverrides.setAuraStyle(id);
        else DebugOverrides.setHitStyle(id);
        out.success(id < 0 ? what + " follows the settings again."
                : what + " " + FxStyle.clean(args[0]) + " for this session.");
    }

    /**
     * The bounds are inclusive, so parse("100", 0, 100) returns 100. Returning -1 as a rejection
     * works only because both callers pass a minimum of 0.
     */
    private static int parse(String text, int min, int max) {
        try {
            int v = Integer.parseInt(text.trim());
            return v < min || v > max ? -1 : v;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }
}
