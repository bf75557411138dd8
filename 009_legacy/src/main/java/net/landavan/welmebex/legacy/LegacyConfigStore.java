package net.landavan.welmebex.legacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Loads, resets and saves the settings file. Every loaded or saved config is sanitized first.
 */
final class LegacyConfigStore {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private final File file;

    LegacyConfigStore(File file) {
        this.file = file;
    }

    /**
     * Never throws. A missing file gives defaults, which are written. A file that cannot be read
     * gives defaults and is left untouched. A file that is not a valid config is moved aside to a
     * ".broken.<time>" backup and replaced by defaults. A valid file is rewritten in its sanitized form.
     */
    LoadResult load() {
        if (!file.exists()) return fresh();
        String json;
        try {
            json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new LoadResult(new LegacyConfig(), false, true, false, null);
        }
        try {
            LegacyConfig loaded = GSON.fromJson(json, LegacyConfig.class);
            // Gson gives null for an empty file, which counts as broken.
            if (loaded == null) throw new JsonParseException("empty settings file");
            return new LoadResult(loaded, false, false, save(loaded), null);
        } catch (RuntimeException e) {
            File backup = backupBrokenFile();
            LegacyConfig defaults = new LegacyConfig();
            return new LoadResult(defaults, true, false, save(defaults), backup);
        }
    }

    /** Replaces the file with defaults. */
    LoadResult reset() {
        return fresh();
    }

    /** Writes the sanitized config; false when the file could not be written. */
    boolean save(LegacyConfig config) {
        config.sanitize();
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private LoadResult fresh() {
        LegacyConfig defaults = new LegacyConfig();
        return new LoadResult(defaults, false, false, save(defaults), null);
    }

    /** Null when there was nothing to move or the move failed. */
    private File backupBrokenFile() {
        File backup = new File(file.getPath() + ".broken." + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
        return file.renameTo(backup) ? backup : null;
    }

    /**
     * The config now in force and how it was reached: recovered means a broken file was replaced by
     * defaults (backup is where it went, or null), readFailed means the file could not be read and
     * was left alone, saved means the file now holds config.
     */
    static final class LoadResult {
        final LegacyConfig config;
        final boolean recovered;
        final boolean readFailed;
        final boolean saved;
        final File backup;

        LoadResult(LegacyConfig config, boolean recovered, boolean readFailed, boolean saved, File backup) {
            this.config = config;
            this.recovered = recovered;
            this.readFailed = readFailed;
            this.saved = saved;
            this.backup = backup;
        }
    }
}
