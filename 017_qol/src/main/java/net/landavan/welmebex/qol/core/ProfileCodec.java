package net.landavan.welmebex.qol.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Everything profiles are made of, without Minecraft: the sanitized JSON form
 * and the share code (gzip + {@code welmebex-profile:} base64url).
 *
 * <p>One strict parser serves the clipboard code, the file and the import
 * folder: it copies only what the current modules know, with its own type and
 * range, so a hand-made or hostile profile can change a deliberate set of
 * presets and positions within bounds and nothing else. The set of settings per
 * module is the declared {@link Schema}: what does not match it is counted, not
 * copied. The hard size limits make an oversized paste cheap to refuse.
 */
public final class ProfileCodec {
	public static final String FORMAT = "welmebex-utilities-profile";
	public static final String PREFIX = "welmebex-profile:";

	public static final int MAX_NAME = 32;

	/** Pasted text and imported file. */
	static final int MAX_TEXT = 1024 * 1024;
	static final int MAX_JSON = 2 * 1024 * 1024;
	/** The size limit of a module's {@code extra}. */
	static final int MAX_EXTRA = 16 * 1024;
	static final int MAX_STRING = 64;

	private static final Gson GSON = new Gson();

	public enum Kind {BOOL, NUMBER, STRING}

	/** What a profile may carry for one module: the declared settings and who
	 *  may hold an {@code extra}, whose content the codec cannot guess. */
	public static final class Schema {
		/**
		 * Keeps declaration order; adding an existing id replaces its earlier schema.
		 */
		final Map<String, ModuleSchema> modules = new LinkedHashMap<>();
		public ModuleSchema add(String id, boolean hud, boolean extra) {
			var m = new ModuleSchema(hud, extra);
			modules.put(id, m);
			return m;
		}
	}

	public static final class ModuleSchema {
		final boolean hud;
		final boolean extra;
		final Map<String, Kind> settings = new LinkedHashMap<>();
		ModuleSchema(boolean hud, boolean extra) {
			this.hud = hud;
			this.extra = extra;
		}
		public ModuleSchema setting(String id, Kind kind) {
			settings.put(id, kind);
			return this;
		}
	}

	/** A checked import: the sanitized modules and how many entries had to be
	 *  dropped (unknown module or setting, wrong type). */
	public static final class Parsed {
		public final String name;
		public final int version;
		public final JsonObject modules;
		public final int dropped;
		Parsed(String name, int version, JsonObject modules, int dropped) {
			this.name = name;
			this.version = version;
			this.modules = modules;
			this.dropped = dropped;
		}
	}

	public static final class BadProfile extends Exception {
		public BadProfile(String message) {
			super(message);
		}
	}

	private ProfileCodec() {}

	/**
	 * The name as it is shown. Trimmed control characters and characters the
	 * filesystem rejects, collapsed whitespace, one length for everyone. The
	 * fallback when nothing remained.
	 */
	public static String cleanName(String raw, String fallback) {
		if (raw == null) return fallback;
		StringBuilder b = new StringBuilder();
		boolean space = false;
		int count = 0;
		// MAX_NAME counts kept code points, not chars, so an emoji takes one place.
		for (int i = 0; i < raw.length() && count < MAX_NAME; ) {
			int cp = raw.codePointAt(i);
			i += Character.charCount(cp);
			// Whitespace is never appended here. It only marks that one space goes before the next
			// kept character, so leading and trailing runs vanish and inner runs collapse: "
			// My\tProfile " gives "My Profile".
			if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
				space = b.length() > 0;
				continue;
			}
			// A dropped character keeps the pending space, so "a / b" gives "a b". An unpaired
			// surrogate comes out of codePointAt as SURROGATE and is dropped here.
			if (Character.isISOControl(cp) || "/\\:*?\"<>|".indexOf(cp) >= 0
				|| Character.getType(cp) == Character.FORMAT
				|| Character.getType(cp) == Character.SURROGATE
				|| Character.getType(cp) == Character.PRIVATE_USE) continue;
			if (space) {
				b.append(' ');
				count++;
				space = false;
				// The space counts toward MAX_NAME. If it fills the limit, the loop ends and trim
				// removes it.
				if (count >= MAX_NAME) break;
			}
			b.appendCodePoint(cp);
			count++;
		}
		String name = b.toString().trim();
		return name.isEmpty() ? fallback : name;
	}

	/** The file name for a profile: lowercase letters and digits, other runs
	 *  become one dash, so nothing from that name can escape the folder or is
	 *  forbidden on Windows. Names that only differ in symbols share a file. */
	public static String fileName(String name) {
		StringBuilder b = new StringBuilder();
		// Locale.ROOT keeps the stem the same in every locale; in a Turkish locale 'I' would lower
		// to a dotless i and then be dropped.
		String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
		// Cut at 40 output chars, and a trailing dash is stripped below: "My Profile #2" gives
		// "my-profile-2".
		for (int i = 0; i < lower.length() && b.length() < 40; i++) {
			char c = lower.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) b.append(c);
			else if (b.length() > 0 && b.charAt(b.length() - 1) != '-') b.append('-');
		}
		while (b.length() > 0 && b.charAt(b.length() - 1) == '-') b.setLength(b.length() - 1);
		// A name with no ASCII letter or digit, for example one in Cyrillic only, gets a
		// hash-based stem. A null name gives "profile-0".
		if (b.length() == 0) return "profile-" + Integer.toHexString(name == null ? 0 : name.hashCode());
		return b.toString();
	}

	public static JsonObject wrap(String name, int version, JsonObject modules) {
		JsonObject root = new JsonObject();
		root.addProperty("format", FORMAT);
		root.addProperty("name", name);
		root.addProperty("version", version);
		root.add("modules", modules);
		return root;
	}

	/** The share code: the gzipped JSON in base64url after the prefix. */
	public static String encode(JsonObject profile) {
		try {
			var bytes = new ByteArrayOutputStream();
			// The gzip stream must be closed before toByteArray: closing writes the gzip trailer,
			// and without it unpack reports the code as damaged.
			try (var gz = new GZIPOutputStream(bytes)) {
				gz.write(GSON.toJson(profile).getBytes(StandardCharsets.UTF_8));
			}
			return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
		} catch (IOException e) {
			// Only in-memory streams are involved, so this is not an import failure to report to
			// the player.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A share code or the exact JSON of a file: whatever is shown is checked
	 * against the current modules and is either usable or rejected as a whole.
	 * @throws BadProfile with a message ready for a toast
	 */
	public static Parsed parse(String text, Schema schema) throws BadProfile {
		if (text == null) throw new BadProfile("Nothing to import");
		String t = text.trim();
		if (t.isEmpty()) throw new BadProfile("Nothing to import (the clipboard is empty)");
		// Counted in UTF-16 chars after trimming, before any decoding.
		if (t.length() > MAX_TEXT) throw new BadProfile("Too large for a profile");
		String json;
		// The prefix is matched ignoring case; the code after it is not.
		if (t.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
			json = unpack(t.substring(PREFIX.length()));
		} else if (t.startsWith("{")) {
			json = t;
		} else {
			throw new BadProfile("Not an WelmeBex Utilities profile");
		}
		JsonElement element;
		try {
			element = JsonParser.parseString(json);
		} catch (RuntimeException e) {
			throw new BadProfile("The profile is damaged (no valid JSON)");
		}
		if (element == null || !element.isJsonObject()) throw new BadProfile("Not an WelmeBex Utilities profile");
		return check(element.getAsJsonObject(), schema);
	}

	private static String unpack(String data) throws BadProfile {
		byte[] packed;
		try {
			// White space is ignored; the URL-safe alphabet is the norm but
			// the classic one is accepted too.
			String clean = data.replaceAll("\\s+", "");
			// '+' and '/' occur only in the classic alphabet, so either one selects the classic
			// decoder. Both decoders accept the missing padding that encode leaves out.
			packed = clean.indexOf('+') >= 0 || clean.indexOf('/') >= 0
				? Base64.getDecoder().decode(clean)
				: Base64.getUrlDecoder().decode(clean);
		} catch (IllegalArgumentException e) {
			throw new BadProfile("The profile code is damaged (cut off while copying?)");
		}
		try (var in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
			var out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				// Checked after every chunk, so a short code that inflates into megabytes is
				// refused after at most MAX_JSON plus one 8 KiB buffer, never inflated whole.
				if (out.size() > MAX_JSON) throw new BadProfile("Too large for a profile");
			}
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new BadProfile("The profile code is damaged (cut off while copying?)");
		}
	}

	/** The shape of a profile: a known format, a name and modules that are an
	 *  object. Everything else is not something to load. */
	public static Parsed check(JsonObject root, Schema schema) throws BadProfile {
		JsonElement format = root.get("format");
		// A missing format is accepted; only a present one that differs is refused.
		if (format != null && (!format.isJsonPrimitive() || !FORMAT.equals(format.getAsString()))) {
			throw new BadProfile("Not an WelmeBex Utilities profile");
		}
		JsonElement modules = root.get("modules");
		if (modules == null || !modules.isJsonObject()) {
			throw new BadProfile("Not an WelmeBex Utilities profile (no modules)");
		}
		int version = 1;
		JsonElement v = root.get("version");
		if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
			double d = v.getAsDouble();
			// Clamped to 1..1000 and truncated: 0 gives 1, 2.7 gives 2, 5000 gives 1000. A number
			// too large for a double, such as 1e999, reads as infinite and gives 1.
			version = Double.isFinite(d) ? (int) Math.max(1, Math.min(1000, d)) : 1;
		}
		String name = null;
		JsonElement n = root.get("name");
		if (n != null && n.isJsonPrimitive() && n.getAsJsonPrimitive().isString()) {
			name = cleanName(n.getAsString(), null);
		}
		int[] dropped = {0};
		JsonObject clean = sanitize(modules.getAsJsonObject(), schema, dropped);
		// The whole profile is refused only when no module survived. A known module whose entry
		// emptied out still counts, so {"modules":{"<known id>":{}}} passes.
		if (clean.size() == 0) throw new BadProfile("The profile has no settings this version knows");
		// "Imported" also marks a profile without a usable name; importFolder compares against
		// this exact text to fall back to the file name.
		return new Parsed(name != null ? name : "Imported", version, clean, dropped[0]);
	}

	/**
	 * What can be loaded out of {@code raw}: only the declared module ids, only
	 * the declared settings of that module, only with their type and their
	 * range. The result is the shape of {@link QolConfig#snapshot}, ready for
	 * {@link QolConfig#apply}.
	 */
	static JsonObject sanitize(JsonObject raw, Schema schema, int[] dropped) {
		JsonObject out = new JsonObject();
		for (var e : raw.entrySet()) {
			ModuleSchema m = schema.modules.get(e.getKey());
			if (m == null || !e.getValue().isJsonObject()) {
				// An unknown or non-object module counts as one drop, whatever it contains.
				dropped[0]++;
				continue;
			}
			JsonObject in = e.getValue().getAsJsonObject();
			JsonObject entry = new JsonObject();
			for (var f : in.entrySet()) {
				String key = f.getKey();
				JsonElement value = f.getValue();
				switch (key) {
					case "enabled" -> {
						if (isKind(value, Kind.BOOL)) entry.add(key, value.deepCopy());
						else dropped[0]++;
					}
					case "x", "y" -> {
						if (m.hud && isKind(value, Kind.NUMBER)) {
							// Clamped to 0..1: 1.4 becomes 1.0 and -0.2 becomes 0.0. Only HUD
							// modules keep a position.
							entry.addProperty(key, Math.max(0.0, Math.min(1.0, value.getAsDouble())));
						} else dropped[0]++;
					}
					case "settings" -> {
						if (!value.isJsonObject()) {
							dropped[0]++;
							// Continues with the next key of this module, not with the next
							// module.
							continue;
						}
						JsonObject settings = new JsonObject();
						for (var s : value.getAsJsonObject().entrySet()) {
							Kind kind = m.settings.get(s.getKey());
							if (kind != null && isKind(s.getValue(), kind)) {
								settings.add(s.getKey(), s.getValue().deepCopy());
							} else {
								dropped[0]++;
							}
						}
						// Added even when empty, so a present settings key always yields a
						// settings object.
						entry.add("settings", settings);
					}
					case "extra" -> {
						// The size is the compact JSON length in chars; an extra of 20000 chars is
						// left out.
						if (m.extra && value.isJsonObject() && GSON.toJson(value).length() <= MAX_EXTRA) {
							entry.add("extra", value.deepCopy());
						} else if (m.extra) {
							dropped[0]++;
						}
					}
					// Any other key of a module entry is counted and left out.
					default -> dropped[0]++;
				}
			}
			out.add(e.getKey(), entry);
		}
		return out;
	}

	static boolean isKind(JsonElement value, Kind kind) {
		if (value == null || !value.isJsonPrimitive()) return false;
		JsonPrimitive p = value.getAsJsonPrimitive();
		return switch (kind) {
			case BOOL -> p.isBoolean();
			// Rejects NaN and infinities, so they never reach the x/y clamp, which would pass NaN
			// through Math.min and Math.max.
			case NUMBER -> p.isNumber() && Double.isFinite(p.getAsDouble());
			// Length in UTF-16 chars.
			case STRING -> p.isString() && p.getAsString().length() <= MAX_STRING;
		};
	}
}
