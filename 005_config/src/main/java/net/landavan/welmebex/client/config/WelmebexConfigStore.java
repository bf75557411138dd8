package net.landavan.welmebex.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

public class WelmebexConfigStore {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final DateTimeFormatter BROKEN_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Volatile so the double-checked lock in sharedWriter() hands other threads a fully built
     * writer.
     */
    private static volatile AsyncFileWriter sharedWriter;

    private final Path path;
    private final AsyncFileWriter writer;

    public WelmebexConfigStore(Path path) {
        this(path, null);
    }

    // Falls back to the shared writer thread when no writer is given.
    public WelmebexConfigStore(Path path, AsyncFileWriter writer) {
        this.path = Objects.requireNonNull(path, "path");
        this.writer = writer != null ? writer : sharedWriter();
    }

    /**
     * Lazily creates one writer, shared by every store built without its own. The second null
     * check inside the lock stops two threads from each creating one.
     */
    private static AsyncFileWriter sharedWriter() {
        AsyncFileWriter w = sharedWriter;
        if (w == null) {
            synchronized (WelmebexConfigStore.class) {
                w = sharedWriter;
                if (w == null) {
                    w = new AsyncFileWriter("WelmeBex config writer");
                    sharedWriter = w;
                }
            }
        }
        return w;
    }

    public Path path() {
        return path;
    }

    public AsyncFileWriter writer() {
        return writer;
    }

    public LoadResult load() {
        // Any pending async write is read back below - make sure our own earlier
        // writes are on disk before we touch the file.
        flush();
        try {
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) {
                WelmebexConfigData defaults = WelmebexConfigData.defaults();
                // If this save fails, the catch below finds no file to back up and writes the
                // defaults once more.
                save(defaults);
                return LoadResult.loaded(defaults, false, null);
            }

            WelmebexConfigData loaded;
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                loaded = GSON.fromJson(reader, WelmebexConfigData.class);
            }

            // Gson returns null for an empty or whitespace-only file.
            if (loaded == null) {
                throw new JsonParseException("Config file is empty");
            }

            int loadedVersion = loaded.config_version;
            // Any version other than 8 counts as migrated, newer ones included.
            boolean migrated = loadedVersion != 8;
            // Configs older than v3 get Discord activity switched on.
            if (loadedVersion < 3) {
                if (loaded.discord_activity == null) {
                    loaded.discord_activity = new WelmebexConfigData.DiscordActivity();
                }
                loaded.discord_activity.enabled = true;
            }
            // Configs older than v8 get auras and hit effects switched off.
            if (loadedVersion < 8) {
                // Sections absent from the file stay null; only present ones are switched off.
                if (loaded.aura != null) {
                    loaded.aura.enabled = false;
                }
                if (loaded.hit_effects != null) {
                    loaded.hit_effects.enabled = false;
                }
            }
            // A rewrite is always attempted after a good read, so migrations and sanitized values
            // persist even when nothing changed.
            loaded.sanitize();
            try {
                save(loaded);
            } catch (IOException ignored) {
                // The loaded settings are still returned in memory.
            }
            return LoadResult.loaded(loaded, migrated, null);
        } catch (Exception ex) {
            // Null when there was no file or it could not be moved.
            Path broken = backupBrokenFile();
            WelmebexConfigData defaults = WelmebexConfigData.defaults();
            try {
                save(defaults);
            } catch (IOException ignored) {
                // The defaults are still returned in memory.
            }
            return LoadResult.loaded(defaults, true, broken);
        }
    }

    // Synchronous write; throws IOException if the file could not be written.
    public void save(WelmebexConfigData data) throws IOException {
        writer.writeNow(path, serialize(data));
    }

    // Queues a write on the writer thread. Serialization happens on the calling
    // thread, synchronously.
    public void saveAsync(WelmebexConfigData data) {
        // The JSON is built before queuing, so later changes to data don't reach this write.
        writer.submit(path, serialize(data));
    }

    public boolean flush() {
        return writer.flush();
    }

    private static String serialize(WelmebexConfigData data) {
        // sanitize changes the caller's object itself.
        data.sanitize();
        return GSON.toJson(data);
    }

    public WelmebexConfigData reset() throws IOException {
        WelmebexConfigData defaults = WelmebexConfigData.defaults();
        save(defaults);
        return defaults;
    }

    private Path backupBrokenFile() {
        if (!Files.exists(path)) {
            return null;
        }

        // The backup name is the file name plus ".broken.yyyyMMdd-HHmmss". A second failure within
        // the same second makes the move fail, so null is returned and the file is not backed up.
        Path backup = path.resolveSibling(path.getFileName() + ".broken." + BROKEN_FORMAT.format(LocalDateTime.now()));
        try {
            Files.move(path, backup);
            return backup;
        } catch (IOException ex) {
            return null;
        }
    }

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
