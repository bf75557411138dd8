package net.landavan.welmebex.qol;

import net.fabricmc.loader.impl.Launcher;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The utilities mod as a test drives it, once per test class (each class runs in its own process): the launcher
 * started in a fresh run folder, the host console for input, and every line the process prints kept.
 */
public final class QolGame {
    private static QolGame game;

    private final Launcher launcher;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private int mark;

    private QolGame() {
        System.setProperty("fabric.runDir", Path.of(System.getProperty("fabric.runDir", "run"),
                Long.toString(ProcessHandle.current().pid())).toString());
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                console.write(b);
                if (b == '\n') {
                    printed.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        launcher = Launcher.start();
    }

    /** Started, with no world joined yet. */
    public static synchronized QolGame start() {
        if (game == null) {
            game = new QolGame();
        }
        return game;
    }

    /** Started, and in a world of its own: a world joined before is left, and a tick passes outside a world. */
    public static synchronized QolGame inWorld() {
        return start().run("leave", "tick", "join", "tick");
    }

    /** Ticks until the condition holds, at most the given number of ticks. */
    public boolean tickUntil(int ticks, BooleanSupplier done) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            run("tick");
        }
        return done.getAsBoolean();
    }

    /** Hands the lines to the host console, as typed; what they print is read from here on. */
    public QolGame run(String... lines) {
        mark = printed.size();
        for (String line : lines) {
            assertTrue(launcher.handle(line), "not understood: " + line);
        }
        return this;
    }

    public List<String> printedSince() {
        // A copy first: a view of the live list fails when another thread prints meanwhile.
        List<String> all = new ArrayList<>(printed);
        return all.subList(mark, all.size());
    }

    /** The texts the HUD draws this frame, without their places. */
    public List<String> hud() {
        List<String> texts = new ArrayList<>();
        for (String line : run("hud").printedSince()) {
            if (line.startsWith("[hud] ")) {
                texts.add(line.split(" ", 3)[2]);
            }
        }
        return texts;
    }

    /** The open screen's text ("[screen] x,y text"), drawn after its opening frames. */
    public List<String> screen() {
        return run("screen").printedSince();
    }

    /** Whether one of the lines ends with the text as a whole drawn string. */
    public static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.endsWith(" " + text));
    }

    /** Where the open screen draws this text: x, y of its first drawing. */
    public int[] at(String label) {
        for (String line : screen()) {
            String[] parts = line.split(" ", 3);
            if (parts.length == 3 && parts[2].equals(label)) {
                String[] at = parts[1].split(",");
                return new int[]{Integer.parseInt(at[0]), Integer.parseInt(at[1])};
            }
        }
        return fail("no " + label + " on the screen: " + printedSince());
    }

    /** Clicks the text the open screen draws with this label (just inside its start). */
    public QolGame click(String label) {
        int[] at = at(label);
        return run("click " + (at[0] + 2) + " " + at[1]);
    }

    /** Right-clicks the text the open screen draws with this label. */
    public QolGame rightClick(String label) {
        int[] at = at(label);
        return run("click " + (at[0] + 2) + " " + at[1] + " right");
    }

    /** Switches a module on or off, as its card in the menu does. */
    public static Module module(String id, boolean on) {
        Module module = ModuleManager.byId(id);
        onGameThread(() -> module.setEnabled(on));
        return module;
    }

    /** Changes a setting, as its row in the menu does: a switch, a slider value or a mode's option. */
    public static void set(String module, String setting, Object value) {
        for (Setting each : ModuleManager.byId(module).settings) {
            if (each.id.equals(setting)) {
                onGameThread(() -> {
                    switch (each) {
                        case Setting.Bool bool -> bool.value = (Boolean) value;
                        case Setting.Slider slider -> slider.set(((Number) value).doubleValue());
                        case Setting.Mode mode -> mode.index = List.of(mode.options).indexOf(value);
                        default -> fail("not a setting to change: " + setting);
                    }
                });
                return;
            }
        }
        fail("no setting " + module + "." + setting);
    }

    /** Runs the task on the game thread, as the game runs its renderers and packets, and waits for it. */
    public static void onGameThread(Runnable task) {
        CompletableFuture.runAsync(task, Minecraft.getInstance()::execute).join();
    }

    /**
     * Calls a mixin's handler (on the game thread) as its target would once the mixin is applied; the stand-in host
     * applies none. An instance handler needs a subclass instance, e.g. {@code new GuiMixin() {}}; a static one the
     * mixin class.
     */
    @SuppressWarnings("unchecked")
    public static <T> T handler(Object mixin, String name, Object... args) {
        Class<?> type = mixin instanceof Class<?> c ? c : mixin.getClass().getSuperclass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object[] result = new Object[1];
                onGameThread(() -> {
                    try {
                        result[0] = method.invoke(mixin instanceof Class<?> ? null : mixin, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return (T) result[0];
            }
        }
        return fail("no handler " + name);
    }
}
