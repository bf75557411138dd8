package net.landavan.welmebex.qol.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Saves the module settings to config/welmebex/qol.json and loads them back.
 * A change is written about a second after it was first marked, on a
 * background thread.
 */
public final class QolConfig {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * All files go through this one writer, and flush waits for it.
	 */
	private static final AsyncFileWriter WRITER = new AsyncFileWriter("WelmeBex Utilities config writer");
	/**
	 * Files below this version pass their settings through Module.migrate before reading.
	 */
	public static final int VERSION = 2;

	private static boolean dirty;
	private static long dirtySince;
	/** The factory values, captured once at startup, the base a profile
	 * overlays. */
	private static JsonObject defaults;
	private static String profile;

	private QolConfig() {}

	static java.nio.file.Path dir() {
		return FabricLoader.getInstance().getConfigDir().resolve("welmebex");
	}

	static java.nio.file.Path file() {
		return dir().resolve("qol.json");
	}

	/** The one writer behind qol.json and the profiles. */
	static AsyncFileWriter writer() {
		return WRITER;
	}

	public static boolean flush() {
		return WRITER.flush();
	}

	/** Writes a file on the background thread. */
	public static void writeLater(java.nio.file.Path file, String content) {
		WRITER.submit(file, content);
	}

	/** Writes a file directly and waits for it. */
	public static void writeNow(java.nio.file.Path file, String content) throws java.io.IOException {
		WRITER.writeNow(file, content);
	}

	/** Mark the settings as changed. The actual write follows a second later. */
	public static void markDirty() {
		// dirtySince is only set on the first mark. Later marks do not push the write back, so
		// constant changes still save about once a second.
		if (!dirty) {
			dirty = true;
			dirtySince = System.currentTimeMillis();
		}
	}

	/** Saves when forced, or once the settings have been marked as changed for
	 * more than a second. */
	public static void saveIfDue(boolean force) {
		// Strictly more than 1000 ms since the first unsaved mark.
		if (dirty && (force || System.currentTimeMillis() - dirtySince > 1000)) save();
	}

	public static String activeProfile() {
		return profile;
	}

	static void setActiveProfile(String name) {
		profile = name;
		// Marked so that the new active name also reaches qol.json.
		markDirty();
	}

	/** Reads the saved settings once at startup. */
	public static void load() {
		// Capture the factory values before anything is loaded: a profile that
		// leaves a setting out has to fall back to exactly these.
		defaults = snapshot(false);
		java.nio.file.Path path = file();
		// Without a file the factory values stay and no profile is active.
		if (!Files.isRegularFile(path)) return;
		try {
			String text = Files.readString(path, StandardCharsets.UTF_8);
			JsonObject root = GSON.fromJson(text, JsonObject.class);
			// A file without "version" counts as version 1. A non-numeric version throws and the
			// file is treated as broken.
			int fileVersion = root != null && root.has("version") ? root.get("version").getAsInt() : 1;
			if (root != null && root.has("profile") && root.get("profile").isJsonPrimitive()) {
				profile = ProfileCodec.cleanName(root.get("profile").getAsString(), null);
			}
			// A "modules" value that is not an object makes Gson throw ClassCastException, which
			// is caught below.
			JsonObject modules = root == null ? null : root.getAsJsonObject("modules");
			if (modules == null) return;
			for (Module module : ModuleManager.all()) {
				JsonObject entry = modules.getAsJsonObject(module.id);
				if (entry != null) read(module, entry, fileVersion, /*live*/ false, true);
			}
		} catch (IOException | RuntimeException error) {
			System.err.println("[WelmeBex Utilities] Could not read qol.json, using defaults: " + error);
			// Keep a broken file on disk as qol.json.broken.
			try {
				// Replaces an older qol.json.broken. Modules read before the error keep their
				// loaded values.
				Files.move(path, path.resolveSibling("qol.json.broken"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ignored) {}
		}
	}

	private static void read(Module module, JsonObject entry, int fileVersion, boolean live, boolean extraToo) {
		JsonObject settings = entry.getAsJsonObject("settings");
		// Migration changes the settings object in place, before any value is read from it.
		if (settings != null && fileVersion < 2) module.migrate(fileVersion, settings);
		if (settings != null) {
			for (Setting setting : module.settings) {
				JsonElement value = settings.get(setting.id);
				if (value != null) {
					try {
						// A value that fails to load leaves that setting at its current value.
						setting.load(value);
					} catch (RuntimeException ignored) {
						// A value that cannot be read is skipped.
					}
				}
			}
		}
		if (module instanceof HudModule hud) {
			// Example: x = 1.3 becomes 1, and y = -0.2 becomes 0.
			if (entry.has("x")) hud.px = clamp01(entry.get("x").getAsFloat());
			if (entry.has("y")) hud.py = clamp01(entry.get("y").getAsFloat());
		}
		JsonObject extra = entry.getAsJsonObject("extra");
		if (extra != null && extraToo) {
			try {
				module.loadExtra(extra);
			} catch (RuntimeException ignored) {}
		}
		if (entry.has("enabled") && entry.get("enabled").isJsonPrimitive()) {
			boolean on = entry.get("enabled").getAsBoolean();
			// The switch is applied last, after the settings and extra data.
			if (live) module.setEnabled(on); else module.restoreEnabled(on);
		}
	}

	private static float clamp01(float value) {
		// Math.max and Math.min pass NaN through, so NaN is mapped to 0 here.
		return Float.isNaN(value) ? 0F : Math.max(0F, Math.min(1F, value));
	}

	/**
	 * The settings as a plain JSON object, the same shape the file uses per
	 * module. With {@code forProfile}, the extra data is only kept for modules
	 * that allow it in profiles.
	 */
	static JsonObject snapshot(boolean forProfile) {
		JsonObject modules = new JsonObject();
		for (Module module : ModuleManager.all()) {
			JsonObject entry = new JsonObject();
			// ownEnabled, not isEnabled(): qol.json has to keep each module's
			// own switch, otherwise a module behind its group would lose its
			// own flag.
			entry.addProperty("enabled", module.isOwnEnabled());
			JsonObject settings = new JsonObject();
			for (Setting setting : module.settings) {
				// Buttons do nothing to save, info rows are not data.
				if (setting instanceof Setting.Action || setting instanceof Setting.Info) continue;
				settings.add(setting.id, setting.save());
			}
			entry.add("settings", settings);
			if (module instanceof HudModule hud) {
				entry.addProperty("x", hud.px);
				entry.addProperty("y", hud.py);
			}
			// qol.json always keeps extra data. A profile keeps it only when the module allows it.
			if (!forProfile || module.extraInProfiles()) {
				JsonObject extra = new JsonObject();
				module.saveExtra(extra);
				// Only written when the module saved something.
				if (extra.size() > 0) entry.add("extra", extra);
			}
			modules.add(module.id, entry);
		}
		return modules;
	}

	/** What a profile file may contain. Derived from the settings themselves,
	 * so that a new value is covered automatically. */
	static ProfileCodec.Schema schema() {
		ProfileCodec.Schema schema = new ProfileCodec.Schema();
		for (Module module : ModuleManager.all()) {
			ProfileCodec.ModuleSchema m = schema.add(module.id,
					module instanceof HudModule, module.extraInProfiles());
			for (Setting setting : module.settings) {
				if (setting instanceof Setting.Bool) {
					m.setting(setting.id, ProfileCodec.Kind.BOOL);
				} else if (setting instanceof Setting.Slider || setting instanceof Setting.Tint) {
					m.setting(setting.id, ProfileCodec.Kind.NUMBER);
				} else if (setting instanceof Setting.Mode) {
					m.setting(setting.id, ProfileCodec.Kind.STRING);
				}
			}
		}
		return schema;
	}

	/**
	 * Loads a snapshot into the running client. Everything the snapshot does
	 * not mention falls back to the factory value, so a profile always sets the
	 * whole picture.
	 */
	static void apply(JsonObject modules, int fileVersion) {
		for (Module module : ModuleManager.all()) {
			// Before load has captured the defaults, each module starts from an empty entry.
			JsonObject base = defaults == null ? null : defaults.getAsJsonObject(module.id);
			// A copy, so that merging never changes the stored factory values.
			JsonObject entry = base == null ? new JsonObject() : base.deepCopy();
			JsonObject given = modules.getAsJsonObject(module.id);
			if (given != null) {
				JsonObject settings = entry.has("settings") ? entry.getAsJsonObject("settings")
						: new JsonObject();
				JsonObject wanted = given.getAsJsonObject("settings");
				if (wanted != null) {
					if (fileVersion < 2) module.migrate(fileVersion, wanted);
					// Settings are overlaid key by key. Example: factory speed 1.0 and profile
					// speed 3.0 gives 3.0, while settings the profile leaves out stay at the
					// factory value.
					for (String key : wanted.keySet()) settings.add(key, wanted.get(key));
				}
				entry.add("settings", settings);
				for (String key : new String[] {"enabled", "x", "y", "extra"}) {
					// These four keys replace the factory entry as a whole and are not merged.
					if (given.has(key)) entry.add(key, given.get(key));
				}
			}
			// Extra data not meant for profiles keeps the current value.
			if (!module.extraInProfiles()) entry.remove("extra");
			try {
				// Read as version 2 because the profile settings were already migrated above, and
				// the factory values are in the current format.
				read(module, entry, 2, /*live*/ true, true);
			} catch (RuntimeException error) {
				System.err.println("[WelmeBex Utilities] Profile value for " + module.id
						+ " skipped: " + error);
			}
		}
		// Marked so that qol.json and the active profile pick up the applied state.
		markDirty();
	}

	public static void save() {
		// Cleared first, so a mark made after this snapshot schedules a new save.
		dirty = false;
		JsonObject root = new JsonObject();
		root.addProperty("version", VERSION);
		if (profile != null) root.addProperty("profile", profile);
		root.add("modules", snapshot(false));
		// Written on the background thread.
		WRITER.submit(file(), GSON.toJson(root));
		// The active profile gets the same state.
		Profiles.saveActive();
	}
}
