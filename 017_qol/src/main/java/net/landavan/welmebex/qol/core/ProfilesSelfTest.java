package net.landavan.welmebex.qol.core;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Self test for the profiles. Off by default. Start the game with the JVM
 * argument -Dwelmebex.qol.dev.profiletest=true, load a world and watch the
 * standard output. Test profiles are created and removed again.
 */
public final class ProfilesSelfTest {

	/**
	 * Boolean.getBoolean is true only when the system property is set to "true", so the test stays
	 * off when the argument is left out.
	 */
	public static final boolean ON = Boolean.getBoolean("welmebex.qol.dev.profiletest");

	private static int ticks;
	private static boolean done;
	private static int ok;
	private static int failed;

	private ProfilesSelfTest() {}

	public static void tick(Minecraft mc) {
		// Ticks only count while a world is loaded, because the level check returns before the
		// counter moves. The run starts on the hundredth tick with a world.
		if (!ON || done || mc.level == null || ++ticks < 100) return;
		// Set before running so the test runs only once, even when run throws.
		done = true;
		try {
			run(mc);
		} catch (RuntimeException | LinkageError error) {
			// An exception counts as one failure, and the rest of the checks in run are skipped.
			check(false, "no exception: " + error);
			error.printStackTrace();
		}
		System.out.println("[ProfilesSelfTest] RESULT " + ok + " passed, " + failed + " failed");
	}

	private static void check(boolean good, String what) {
		System.out.println("[ProfilesSelfTest] " + (good ? "ok   " : "FAIL ") + what);
		if (good) ok++; else failed++;
	}

	private static boolean fileHas(java.nio.file.Path file, String text) {
		try {
			return java.nio.file.Files.readString(file, StandardCharsets.UTF_8).contains(text);
		} catch (java.io.IOException e) {
			return false;
		}
	}

	private static Setting.Slider slider(String module, String id) {
		for (Setting s : ModuleManager.byId(module).settings) {
			// A setting with the right id that is not a slider is passed over.
			if (s.id.equals(id) && s instanceof Setting.Slider slider) return slider;
		}
		// Thrown into tick, where it is reported as a failure.
		throw new IllegalStateException("no slider " + module + "." + id);
	}

	private static void run(Minecraft mc) {
		// Remembered so the end of the test can restore the profile that was active before.
		final String before = QolConfig.activeProfile();
		final Module shaders = ModuleManager.byId("shaders");
		final Module skybox = ModuleManager.byId("skybox");
		final Module keys = ModuleManager.byId("keystrokes");
		final Setting.Slider speed = slider("skybox", "speed");

		// Skybox sits behind the Shaders group: the sky only shows while the
		// group is on, but Skybox keeps its own switch.
		check(skybox.parent == shaders, "skybox is in the Shaders group");
		// The sky checks only run when Skybox's own switch and the Shaders group are on. Otherwise
		// no sky is expected at all.
		final boolean skyOn = skybox.isOwnEnabled() && shaders.isOwnEnabled();
		if (skyOn) {
			check(net.landavan.welmebex.qol.modules.Skybox.skyId(mc) != null,
					"sky drawn while Shaders and Skybox are on");
			shaders.setEnabled(false);
			check(net.landavan.welmebex.qol.modules.Skybox.skyId(mc) == null
							&& skybox.isOwnEnabled(),
					"Shaders off: no sky, Skybox keeps its switch");
			shaders.setEnabled(true);
			check(net.landavan.welmebex.qol.modules.Skybox.skyId(mc) != null,
					"Shaders on again: sky back");
		}

		// After ensureDefault a profile is active.
		Profiles.ensureDefault();
		check(QolConfig.activeProfile() != null
						&& Profiles.names().contains(QolConfig.activeProfile()),
				"a profile is active after the first use (" + QolConfig.activeProfile() + ")");

		double speed0 = speed.value;
		boolean keys0 = keys.isOwnEnabled();

		// create activates immediately
		String msg = Profiles.create("Selftest A");
		check("Selftest A".equals(QolConfig.activeProfile()), "create A: " + msg);
		// "selftest-a" and "Selftest A" both map to selftest-a.json, so the second create is
		// expected to be refused, not saved.
		check(!Profiles.create("selftest-a").startsWith("Saved"), "same file name refused");

		// change a value while A is active -> autosave on next save
		speed.set(2.5);
		// flush waits for the background writer, so both files can be read right after it.
		QolConfig.markDirty();
		QolConfig.save();
		check(QolConfig.flush() && fileHas(QolConfig.file(), "2.5")
						&& fileHas(Profiles.dir().resolve("selftest-a.json"), "2.5"),
				"async save: qol.json and the active profile have the new value after the flush");

		// create B stores the current state as this profile, then change B
		Profiles.create("Selftest B");
		// These changes land in B because B is active, and save also writes the active profile.
		keys.setEnabled(!keys0);
		speed.set(0.5);
		QolConfig.save();
		check(Profiles.names().contains("Selftest B"), "create B");

		// load A gives back the earlier state
		msg = Profiles.load("Selftest A");
		// Exact double comparison works here: 2.5, 0.5 and 3.0 are exact in binary.
		check(speed.value == 2.5 && keys.isOwnEnabled() == keys0,
				"load A gives back the settings of A (speed " + speed.value + "): " + msg);

		// load B gives back the changes of B
		msg = Profiles.load("Selftest B");
		check(speed.value == 0.5 && keys.isOwnEnabled() != keys0,
				"load B keeps what was changed in B (auto-save): " + msg);

		// export to a string and import it again as new name
		msg = Profiles.copy("Selftest B");
		String clip = mc.keyboardHandler.getClipboard();
		check(clip != null && clip.startsWith("welmebex-profile:"),
				"copy puts a share string on the clipboard: " + msg);
		msg = Profiles.importClipboard();
		// Importing a name that already exists is expected to add the suffix " 2".
		check(Profiles.names().contains("Selftest B 2"), "import from clipboard as a new name: " + msg);
		// Loading A first makes loading the copy an actual change that can be checked.
		Profiles.load("Selftest A");
		msg = Profiles.load("Selftest B 2");
		check(speed.value == 0.5 && keys.isOwnEnabled() != keys0,
				"imported profile loads the same settings: " + msg);

		// broken import does not touch anything
		Profiles.load("Selftest A");
		mc.keyboardHandler.setClipboard("{\"modules\": nonsense");
		msg = Profiles.importClipboard();
		check(msg.startsWith("!"), "broken clipboard refused: " + msg);

		// an old profile (version 1) with extra entries imports with defaults
		mc.keyboardHandler.setClipboard("{\"format\":\"welmebex-utilities-profile\",\"name\":\"Old\","
				+ "\"version\":1,\"modules\":{\"skybox\":{\"settings\":{\"speed\":3.0,\"bogus\":1}},"
				+ "\"gone\":{}}}");
		msg = Profiles.importClipboard();
		check(Profiles.names().contains("Old") && msg.contains("skipped"),
				"old profile with unknown values imported: " + msg);
		Profiles.load("Old");
		// Keystrokes is not in this profile, so this check relies on its factory value being off.
		check(speed.value == 3.0 && !keys.isOwnEnabled(),
				"missing values fall back to the defaults: " + msg);
		Profiles.load("Selftest A");

		// export as file, then import the folder again: names already there are
		// skipped
		msg = Profiles.export("Selftest A");
		check(java.nio.file.Files.isRegularFile(Profiles.exportDir().resolve("selftest-a.json")),
				"export writes welmebex-profiles/selftest-a.json: " + msg);
		msg = Profiles.importFolder();
		// The export from just before is found in the folder, and Selftest A already exists.
		check(msg.contains("already there"), "import files skips names that exist: " + msg);

		// a broken file: a visible error, nothing changed
		try {
			java.nio.file.Files.writeString(Profiles.dir().resolve("broken.json"), "{ not json",
					StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			check(false, "write broken file");
		}
		double keep = speed.value;
		msg = Profiles.load("broken");
		// The active profile has to stay Selftest A, which was loaded last.
		check(msg.startsWith("!") && speed.value == keep
						&& "Selftest A".equals(QolConfig.activeProfile()),
				"damaged profile file refused, nothing changed: " + msg);

		// rename, and delete refuses the active one
		msg = Profiles.rename("Selftest B 2", "Selftest C");
		check(Profiles.names().contains("Selftest C") && !Profiles.names().contains("Selftest B 2"),
				"rename: " + msg);
		// Selftest A is active at this point, so the delete has to be refused.
		msg = Profiles.delete("Selftest A");
		check(msg.startsWith("!") && Profiles.names().contains("Selftest A"),
				"the active profile is not deleted: " + msg);

		// back to the state before the test and clean up
		if (before != null) Profiles.load(before); else Profiles.load("Default");
		check(speed.value == speed0 && keys.isOwnEnabled() == keys0,
				"settings back as before the test");
		for (String n : List.of("Selftest A", "Selftest B", "Selftest C", "Old", "broken")) {
			Profiles.delete(n);
		}
		try {
			// Export files live outside the profiles folder, so profile deletion leaves them
			// behind.
			java.nio.file.Files.deleteIfExists(Profiles.exportDir().resolve("selftest-a.json"));
			java.nio.file.Files.deleteIfExists(Profiles.dir().resolve("broken.json"));
		} catch (java.io.IOException ignored) {}
		check(!Profiles.names().contains("Selftest A"), "test profiles removed");

		System.out.println("[ProfilesSelfTest] profiles folder " + Profiles.dir()
				+ ", game folder " + net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir());
	}
}
