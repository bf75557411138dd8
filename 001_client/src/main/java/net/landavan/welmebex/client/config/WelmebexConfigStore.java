/*
 * Reads and writes the config as pretty-printed UTF-8 JSON at one fixed path. On load, a missing
 * file is created with defaults. A readable file is compared against CURRENT_VERSION, patched for
 * versions below 3, sanitized and written back. A failure while loading moves the file to a
 * timestamped backup and falls back to defaults. Every save sanitizes its argument in place first.
 */
package net.landavan.welmebex.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * Loads, migrates, and saves the config file.
 */
public class WelmebexConfigStore {
    /**
     * HTML escaping is off, so characters such as < > & = stay literal in the file instead of
     * becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();
    /**
     * Backup suffix taken from the local clock, to the second.
     */
    private static final DateTimeFormatter BROKEN_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path path;

    public WelmebexConfigStore(Path path) {
        this.path = Objects.requireNonNull(path, "path");
    }

    public Path path() {
        return path;
    }

    /**
     * Never throws. Any failure to read or parse yields defaults. A successful load tries to rewrite
     * the file in the current, sanitized form; if that write fails, the loaded data is still used.
     */
    public LoadResult load() {
        try {
            Files.createDirectories(path.getParent());
            // First run: defaults are written and reported as neither migrated nor recovered.
            if (!Files.exists(path)) {
                WelmebexConfigData defaults = WelmebexConfigData.defaults();
                save(defaults);
                return LoadResult.loaded(defaults, false, null);
            }

            WelmebexConfigData loaded;
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                loaded = GSON.fromJson(reader, WelmebexConfigData.class);
            }

            // Gson returns null for an empty file; throwing routes it into the same recovery as
            // malformed JSON.
            if (loaded == null) {
                throw new JsonParseException("Config file is empty");
            }

            // Read before sanitize, which overwrites config_version; for example, a file saved at
            // version 2 yields migrated=true and has Discord activity re-enabled.
            int loadedVersion = loaded.config_version;
            boolean migrated = loadedVersion != WelmebexConfigData.CURRENT_VERSION;
            if (loadedVersion < 3) {
                if (loaded.discord_activity == null) {
                    loaded.discord_activity = new WelmebexConfigData.DiscordActivity();
                }
                loaded.discord_activity.enabled = true;
            }
            loaded.sanitize();
            try {
                // A failed rewrite is ignored. The loaded data is still returned for this session.
                save(loaded);
            } catch (IOException ignored) {
            }
            return LoadResult.loaded(loaded, migrated, null);
        } catch (Exception ex) {
            Path broken = backupBrokenFile();
            WelmebexConfigData defaults = WelmebexConfigData.defaults();
            try {
                save(defaults);
            } catch (IOException ignored) {
            }
            return LoadResult.loaded(defaults, true, broken);
        }
    }

    /**
     * Sanitizes the caller's object in place before writing, so memory matches the file; the
     * writer truncates any existing content.
     */
    public void save(WelmebexConfigData data) throws IOException {
        Files.createDirectories(path.getParent());
        data.sanitize();
        try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            GSON.toJson(data, writer);
        }
    }

    public WelmebexConfigData reset() throws IOException {
        WelmebexConfigData defaults = WelmebexConfigData.defaults();
        save(defaults);
        return defaults;
    }

    /**
     * Renames the file beside itself with ".broken." plus a timestamp; returns null instead of
     * throwing.
     */
    private Path backupBrokenFile() {
        if (!Files.exists(path)) {
            return null;
        }
        Path backup = path.resolveSibling(path.getFileName() + ".broken." + BROKEN_FORMAT.format(LocalDateTime.now()));
        try {
            Files.move(path, backup);
            return backup;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Result of load: the data to use, whether the version changed or defaults replaced a broken
     * file, and where that file went.
     */
    public static class LoadResult {
        private final WelmebexConfigData data;
        private final boolean migratedOrRecovered;
        private final Path brokenBackupPath;

        private LoadResult(WelmebexConfigData data, boolean migratedOrRecovered, Path brokenBackupPath) {
            this.data = data;
            this.migratedOrRecovered = migratedOrRecovered;
            this.brokenBackupPath = brokenBackupPath;
        }

        public static LoadResult loaded(WelmebexConfigData data, boolean migratedOrRecovered, Path brokenBackupPath) {
            return new LoadResult(data, migratedOrRecovered, brokenBackupPath);
        }

        public WelmebexConfigData data() {
            return data;
        }

        public boolean migratedOrRecovered() {
            return migratedOrRecovered;
        }

        public Path brokenBackupPath() {
            return brokenBackupPath;
        }
    }
}
