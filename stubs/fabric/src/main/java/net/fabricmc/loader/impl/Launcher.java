// Stand-in for the Fabric Loader host: reads every fabric.mod.json on the class path, creates the entrypoints
// they name and calls the client ones, then hands each stdin line to the game stand-in's console (quit too, then ends).
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.ModMetadata;
import net.fabricmc.loader.api.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

public final class Launcher implements FabricLoader {
    private static Launcher instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<String>> entrypointClasses = new LinkedHashMap<>();
    private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();
    private List<HostConsole> consoles;

    private Launcher(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
        try {
            Enumeration<URL> found = Launcher.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    read(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
    }

    private void read(JsonObject json) {
        String id = json.get("id").getAsString();
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        Version friendly = () -> version;
        ModMetadata metadata = () -> friendly;
        mods.put(id, () -> metadata);
        JsonObject points = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
        for (String key : points.keySet()) {
            for (JsonElement entry : points.getAsJsonArray(key)) {
                // The class name comes from a plain string or an object's value field, and the
                // object's adapter field is ignored. A value naming a field or method with ::
                // reaches Class.forName whole here and fails there. Fabric Loader instead uses the
                // named language adapter and resolves such member references.
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                entrypointClasses.computeIfAbsent(key, k -> new ArrayList<>()).add(name);
            }
        }
    }

    /** The loader, made on first use; its run folder is the property fabric.runDir (default: run). */
    public static synchronized Launcher loader() {
        if (instance == null) {
            instance = new Launcher(Path.of(System.getProperty("fabric.runDir", "run")));
        }
        return instance;
    }

    /** Creates every entrypoint the mods name and calls the client ones, as the host does at start. */
    public static Launcher start() {
        Launcher launcher = loader();
        for (Map.Entry<String, List<String>> point : launcher.entrypointClasses.entrySet()) {
            for (String name : point.getValue()) {
                try {
                    Object created = Class.forName(name).getDeclaredConstructor().newInstance();
                    launcher.entrypoints.computeIfAbsent(point.getKey(), k -> new ArrayList<>()).add(created);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create entrypoint " + name, e);
                }
            }
        }
        for (Object client : launcher.entrypoints("client")) {
            ((ClientModInitializer) client).onInitializeClient();
        }
        return launcher;
    }

    /** The created entrypoints of one kind ("client", "modmenu", ...), in class path order. */
    public List<Object> entrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }

    /** Hands one line to the game stand-in's consoles; false when none understood it. */
    public boolean handle(String line) {
        if (consoles == null) {
            consoles = new ArrayList<>();
            ServiceLoader.load(HostConsole.class).forEach(consoles::add);
        }
        for (HostConsole console : consoles) {
            if (console.handle(line)) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws IOException {
        Launcher launcher = start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                launcher.handle(line);
                break;
            }
            if (!launcher.handle(line)) {
                System.out.println("[host] not understood: " + line);
            }
        }
        System.exit(0);
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
