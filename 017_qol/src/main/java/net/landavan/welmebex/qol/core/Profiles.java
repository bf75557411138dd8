package net.landavan.welmebex.qol.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.landavan.welmebex.qol.ui.Compat;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Keeping profiles: JSON files in the {@code profiles} folder of the config,
 * the active one remembered in {@link QolConfig} ({@code activeProfile}).
 *
 * <p>Loading saves the current settings into the active profile before
 * switching.
 */
public final class Profiles {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final int MAX_PROFILES = 100;

	private static List<String> cache;
	private static long cacheAt;

	private Profiles() {}

	/** The folder of the stored profiles. */
	public static Path dir() {
		return QolConfig.dir().resolve("profiles");
	}

	/** Where profiles can be put to be imported, and where exports go. */
	public static Path exportDir() {
		return FabricLoader.getInstance().getGameDir().resolve("welmebex-profiles");
	}

	private static Path fileOf(String name) {
		return dir().resolve(ProfileCodec.fileName(name) + ".json");
	}

	// ===== Names, cached =====================================================

	/** The names of the stored profiles, alphabetically. Cached for two seconds. */
	public static List<String> names() {
		long now = System.currentTimeMillis();
		// For two seconds the same list comes back even if the folder changed outside; writes made
		// here clear it through changed().
		if (cache != null && now - cacheAt < 2000) return cache;
		settle();
		var names = new ArrayList<String>();
		if (Files.isDirectory(dir())) {
			try (var files = Files.newDirectoryStream(dir(), "*.json")) {
				for (var file : files) {
					// Counts listed names, not files read, so unreadable or mismatched files do
					// not use up the 100.
					if (names.size() >= MAX_PROFILES) break;
					String name = nameIn(file);
					// A file is listed only when its name maps back to its own stem. A hand-copied
					// "My Profile.json" yields the name "My Profile", whose stem is "my-profile",
					// so it is left out; fileOf could never reach it anyway.
					if (name != null && ProfileCodec.fileName(name).equals(stem(file))) names.add(name);
				}
			} catch (IOException ignored) {}
		}
		names.sort(String.CASE_INSENSITIVE_ORDER);
		cache = Collections.unmodifiableList(names);
		cacheAt = now;
		return cache;
	}

	/** After a write in the folder: the next name look-up reads again. */
	private static void changed() {
		cache = null;
	}

	/** Waits until the pending writes have reached the disk, so writes and
	 *  look-ups of the same path cannot pass each other. */
	private static void settle() {
		QolConfig.writer().flush();
	}

	private static String stem(Path file) {
		String n = file.getFileName().toString();
		return n.endsWith(".json") ? n.substring(0, n.length() - 5) : n;
	}

	/** The human name inside a file when it matches the file name, otherwise
	 *  the cleaned file name; null when the file is too large. */
	private static String nameIn(Path file) {
		try {
			// Checked before reading, so a huge file is never loaded just to learn its name.
			if (Files.size(file) > ProfileCodec.MAX_JSON) return null;
			JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
			if (root != null && root.has("name") && root.get("name").isJsonPrimitive()) {
				String name = ProfileCodec.cleanName(root.get("name").getAsString(), null);
				if (name != null && ProfileCodec.fileName(name).equals(stem(file))) return name;
			}
		} catch (IOException | RuntimeException ignored) {}
		return ProfileCodec.cleanName(stem(file), null);
	}

	private static boolean exists(String name) {
		settle();
		return Files.isRegularFile(fileOf(name));
	}

	// ===== The writes ========================================================

	private static void write(Path file, JsonObject json) throws IOException {
		QolConfig.writer().writeNow(file, GSON.toJson(json));
	}

	/** The current settings as the profile {@code name}. */
	private static JsonObject current(String name) {
		// Written as version 2; read() and add() keep the stored version of other profiles.
		return ProfileCodec.wrap(name, 2, QolConfig.snapshot(true));
	}

	/** Write the current settings into the active profile. */
	static void saveActive() {
		String active = QolConfig.activeProfile();
		if (active == null) return;
		try {
			QolConfig.writer().submit(fileOf(active), GSON.toJson(current(active)));
		} catch (RuntimeException error) {
			System.err.println("[WelmeBex Utilities] Could not save profile " + active + ": " + error);
		}
	}

	/**
	 * First start with profiles in place: if there is no stored one, the
	 * current settings are written as "Default" and it becomes the active one.
	 * If there are stored ones but none is active, none is made active.
	 */
	public static void ensureDefault() {
		if (QolConfig.activeProfile() != null && exists(QolConfig.activeProfile())) return;
		if (QolConfig.activeProfile() != null) {
			// The active file was renamed or removed outside.
			QolConfig.setActiveProfile(null);
			QolConfig.save();
			changed();
			return;
		}
		var existing = names();
		String name = existing.isEmpty() ? "Default" : existing.get(0);
		if (existing.isEmpty()) {
			try {
				write(fileOf(name), current(name));
			} catch (IOException error) {
				// On a failed write nothing becomes active, so the active profile never names a
				// file that was not written.
				return;
			}
		}
		if (existing.isEmpty()) {
			QolConfig.setActiveProfile(name);
			QolConfig.save();
		} else {
			QolConfig.setActiveProfile(null);
		}
		changed();
	}

	/** A name whose file is not taken yet: names can coincide under file
	 *  names, so a number is counted up. */
	static String freeName(String wanted) {
		String base = ProfileCodec.cleanName(wanted, "Profile");
		if (!exists(base)) return base;
		for (int i = 2; i < 1000; i++) {
			String suffix = " " + i;
			// The number must fit in MAX_NAME: a 32-character base plus " 2" keeps its first 30
			// characters. exists compares file names, so while "My Profile" is stored, "my
			// profile" becomes "my profile 2".
			String cut = base.length() + suffix.length() > ProfileCodec.MAX_NAME
				? base.substring(0, ProfileCodec.MAX_NAME - suffix.length()).trim()
				: base;
			if (!exists(cut + suffix)) return cut + suffix;
		}
		return base + " " + (System.currentTimeMillis() % 100000);
	}

	// ===== Actions ===========================================================

	/** Save the current settings as a new profile, and it becomes the active one. */
	public static String create(String wanted) {
		String name = ProfileCodec.cleanName(wanted, null);
		if (name == null) return "!Type a name first";
		// Compared by file name, so a name that differs from a stored one only in case or symbols
		// is refused too.
		if (exists(name)) return "!A profile named like that exists already";
		if (names().size() >= MAX_PROFILES) return "!That is a lot of profiles: delete one first";
		QolConfig.saveIfDue(true);
		try {
			write(fileOf(name), current(name));
		} catch (IOException error) {
			return "!Could not save: " + error.getMessage();
		}
		QolConfig.setActiveProfile(name);
		QolConfig.save();
		changed();
		return "Saved the current settings as \u201C" + name + "\u201D";
	}

	/** Make a profile the active one: it becomes the settings. The current
	 *  ones are saved into the active profile beforehand. */
	public static String load(String name) {
		// The active profile is never reread from its file, so selecting it again cannot discard
		// unsaved changes.
		if (name.equals(QolConfig.activeProfile())) return "\u201C" + name + "\u201D is already active";
		settle();
		ProfileCodec.Parsed parsed;
		try {
			parsed = ProfileCodec.parse(Files.readString(fileOf(name), StandardCharsets.UTF_8), QolConfig.schema());
		} catch (ProfileCodec.BadProfile error) {
			return "!" + error.getMessage();
		} catch (IOException | RuntimeException error) {
			return "!Could not read \u201C" + name + "\u201D";
		}
		QolConfig.saveIfDue(true);
		// Parsing comes first, so a damaged file returns before anything changes. The current
		// settings then go into the old active profile before apply overwrites them; in the other
		// order, the old profile would receive the loaded settings.
		if (QolConfig.activeProfile() != null) saveActive();
		QolConfig.apply(parsed.modules, parsed.version);
		QolConfig.setActiveProfile(name);
		QolConfig.save();
		changed();
		return "Loaded \u201C" + name + "\u201D";
	}

	/** Rename a profile. {@code from} and {@code to} are file-name equivalent
	 *  possibly (only casing/symbols): then it is just the new display name.
	 *  The active one follows the rename. */
	public static String rename(String from, String wanted) {
		String to = ProfileCodec.cleanName(wanted, null);
		if (to == null) return "!Type a name first";
		if (to.equals(from)) return "";
		// Pending writes, such as one from saveActive, land first, so the read below sees the
		// latest file.
		settle();
		boolean sameFile = ProfileCodec.fileName(to).equals(ProfileCodec.fileName(from));
		if (!sameFile && exists(to)) return "!A profile named like that exists already";
		try {
			// The file is rewritten with the new name: its settings must not be lost.
			JsonObject root = GSON.fromJson(Files.readString(fileOf(from), StandardCharsets.UTF_8), JsonObject.class);
			if (root == null) return "!Could not read \u201C" + from + "\u201D";
			root.addProperty("name", to);
			write(fileOf(to), root);
			// The old file is deleted only after the new one was written, so a failed write leaves
			// the profile under its old name. When only case or symbols change, both names share
			// one file and it is rewritten in place: "My Profile" to "my profile!" stays
			// my-profile.json.
			if (!sameFile) Files.deleteIfExists(fileOf(from));
		} catch (IOException | RuntimeException error) {
			return "!Could not rename: " + error.getMessage();
		}
		if (from.equals(QolConfig.activeProfile())) {
			QolConfig.setActiveProfile(to);
			QolConfig.save();
		}
		changed();
		return "Renamed to \u201C" + to + "\u201D";
	}

	/** Delete a profile. The active one can not be deleted. */
	public static String delete(String name) {
		// saveActive writes into the active profile's file, so a deleted active file would simply
		// be written again.
		if (name.equals(QolConfig.activeProfile())) {
			return "!The active profile can not be deleted: load another one first";
		}
		settle();
		try {
			Files.deleteIfExists(fileOf(name));
		} catch (IOException error) {
			return "!Could not delete: " + error.getMessage();
		}
		changed();
		return "Deleted \u201C" + name + "\u201D";
	}

	// ===== Share & import ====================================================

	/** The profile as JSON. The active one goes with the modules currently
	 *  set, the others from their file. */
	private static JsonObject read(String name) throws IOException, ProfileCodec.BadProfile {
		// Built from the live settings, so a copy or export includes changes not yet written to
		// the file.
		if (name.equals(QolConfig.activeProfile())) {
			QolConfig.saveIfDue(true);
			return current(name);
		}
		settle();
		// Other profiles are parsed again, so only what the schema accepts leaves the game, and a
		// damaged file stops with its own message.
		ProfileCodec.Parsed parsed = ProfileCodec.parse(
			Files.readString(fileOf(name), StandardCharsets.UTF_8), QolConfig.schema());
		return ProfileCodec.wrap(name, parsed.version, parsed.modules);
	}

	public static String copy(String name) {
		try {
			String code = ProfileCodec.encode(read(name));
			Minecraft.getInstance().keyboardHandler.setClipboard(code);
			return "Copied \u201C" + name + "\u201D to the clipboard (" + code.length() + " characters)";
		} catch (ProfileCodec.BadProfile error) {
			return "!" + error.getMessage();
		} catch (IOException | RuntimeException error) {
			return "!Could not copy: " + error.getMessage();
		}
	}

	public static String export(String name) {
		try {
			var file = exportDir().resolve(ProfileCodec.fileName(name) + ".json");
			write(file, read(name));
			return "Exported to welmebex-profiles/" + file.getFileName();
		} catch (ProfileCodec.BadProfile error) {
			return "!" + error.getMessage();
		} catch (IOException | RuntimeException error) {
			return "!Could not export: " + error.getMessage();
		}
	}

	/** Files a checked profile under a free name. Not activated: loading it is
	 *  a deliberate step. */
	private static String add(ProfileCodec.Parsed parsed) throws IOException {
		// freeName keeps an import from overwriting a stored profile.
		String name = freeName(parsed.name);
		write(fileOf(name), ProfileCodec.wrap(name, parsed.version, parsed.modules));
		changed();
		return name;
	}

	public static String importClipboard() {
		String text;
		try {
			text = Minecraft.getInstance().keyboardHandler.getClipboard();
		} catch (RuntimeException error) {
			return "!Could not read the clipboard";
		}
		try {
			var parsed = ProfileCodec.parse(text, QolConfig.schema());
			String name = add(parsed);
			return "Imported \u201C" + name + "\u201D"
				+ (parsed.dropped > 0 ? " (" + parsed.dropped + " unknown values skipped)" : "")
				+ ": Load to use it";
		} catch (ProfileCodec.BadProfile error) {
			return "!" + error.getMessage();
		} catch (IOException | RuntimeException error) {
			return "!Could not import: " + error.getMessage();
		}
	}

	/** Import every {@code .json} in the export folder whose name is not there
	 *  yet. The result is counted as imported, already there and not readable. */
	public static String importFolder() {
		Path folder = exportDir();
		if (!Files.isDirectory(folder)) {
			try { Files.createDirectories(folder); } catch (IOException ignored) {}
			return "!No files yet: put profile files into the folder welmebex-profiles (Open folder)";
		}
		int added = 0, skipped = 0, bad = 0;
		try (var files = Files.newDirectoryStream(folder, "*.json")) {
			for (var file : files) {
				// At most 100 files are looked at per run, whatever their outcome.
				if (added + skipped + bad >= 100) break;
				try {
					// Refused before reading, so an oversized file is never loaded.
					if (Files.size(file) > ProfileCodec.MAX_TEXT) {
						bad++;
						continue;
					}
					var parsed = ProfileCodec.parse(Files.readString(file, StandardCharsets.UTF_8), QolConfig.schema());
					// Profiles without a name of their own take the file name.
					String name = parsed.name.equals("Imported") ? ProfileCodec.cleanName(stem(file), "Imported") : parsed.name;
					// A stored name is skipped rather than numbered, so running the import again
					// adds no duplicates.
					if (exists(name)) {
						skipped++;
						continue;
					}
					add(new ProfileCodec.Parsed(name, parsed.version, parsed.modules, parsed.dropped));
					added++;
				} catch (ProfileCodec.BadProfile | IOException | RuntimeException error) {
					bad++;
				}
			}
		} catch (IOException error) {
			return "!Could not read the folder welmebex-profiles";
		}
		if (added == 0 && skipped == 0 && bad == 0) return "!No profile files in welmebex-profiles";
		String text = added + (added == 1 ? " profile" : " profiles") + " imported";
		if (skipped > 0) text += ", " + skipped + " already there";
		if (bad > 0) text += ", " + bad + " not readable";
		// A leading "!" marks a failure message, as in every action here; a run that added nothing
		// counts as one.
		return (added == 0 ? "!" : "") + text;
	}

	/** Open the export folder, creating it first. */
	public static String openFolder() {
		try {
			Path folder = exportDir();
			Files.createDirectories(folder);
			Compat.openFolder(folder);
			return "Opened welmebex-profiles";
		} catch (IOException | RuntimeException error) {
			return "!Could not open the folder";
		}
	}
}
