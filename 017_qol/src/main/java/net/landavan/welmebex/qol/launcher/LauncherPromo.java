package net.landavan.welmebex.qol.launcher;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.landavan.welmebex.qol.core.QolConfig;

/**
 * The launcher offer behind the menu button: installs the WelmeBex Launcher for the current user.
 * The installer script is downloaded with its published SHA-256 checksum and only run when the two
 * match; the work happens on a background thread and its progress is read through {@link #state}
 * and {@link #status}.
 */
public final class LauncherPromo {
    public enum State { IDLE, WORKING, DONE, FAILED }

    /** Where the installer and its checksum are published; the property points a test run elsewhere. */
    private static final String BASE = System.getProperty("welmebex.qol.launcher.url", "https://downloads.example/assets/launcher/");
    private static volatile State state = State.IDLE;
    private static volatile String status = "";

    private LauncherPromo() {}

    public static State state() {
        return state;
    }

    /** The current install step, shown in the button while WORKING. */
    public static String status() {
        return status;
    }

    /** The offer shows until the launcher has been installed. */
    public static boolean visible() {
        return state != State.DONE;
    }

    /** What the launcher will offer to import: this game folder and its utilities profile. */
    public static String profileSummary() {
        String profile = QolConfig.activeProfile();
        return FabricLoader.getInstance().getGameDir().getFileName() + ", utilities profile "
                + (profile == null ? "Default" : profile);
    }

    /** Starts the install unless one is running. */
    public static synchronized void install() {
        if (state == State.WORKING) return;
        state = State.WORKING;
        Thread thread = new Thread(LauncherPromo::run, "WelmeBex Launcher install");
        thread.setDaemon(true);
        thread.start();
    }

    private static void run() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        String script = windows ? "install.ps1" : "install.sh";
        try {
            status = "downloading";
            HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
            byte[] body = http.send(HttpRequest.newBuilder(URI.create(BASE + script)).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
            String published = http.send(HttpRequest.newBuilder(URI.create(BASE + script + ".sha256")).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body().trim().split("\\s+")[0];
            status = "checking";
            String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
            // A checksum that does not match runs nothing.
            if (!actual.equalsIgnoreCase(published)) throw new IOException("checksum does not match");
            Path file = Files.createTempFile("welmebex-launcher", windows ? ".ps1" : ".sh");
            Files.write(file, body);
            status = "running";
            Process process = (windows
                    ? new ProcessBuilder("powershell", "-ExecutionPolicy", "Bypass", "-File", file.toString())
                    : new ProcessBuilder("sh", file.toString())).inheritIO().start();
            state = process.waitFor() == 0 ? State.DONE : State.FAILED;
        } catch (IOException | RuntimeException | NoSuchAlgorithmException e) {
            System.err.println("[WelmeBex Utilities] Launcher install failed: " + e);
            state = State.FAILED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            state = State.FAILED;
        }
        status = "";
    }
}
