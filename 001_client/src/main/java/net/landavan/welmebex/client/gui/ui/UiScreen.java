package net.landavan.welmebex.client.gui.ui;

import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Base class that every WelmeBex menu extends.
 *
 * <p>This class translates the input event records into the simple
 * {@code (x, y, key, button)} shapes the menus work in, and swallows every
 * exception from an input handler in {@link #safe}.</p>
 */
public abstract class UiScreen extends Screen {

    /** Event key codes handed to {@link #onKey}. */
    public static final int KEY_NONE = 0;
    /**
     * normalise maps every other key to KEY_NONE, so onKey only ever sees these six values.
     */
    public static final int KEY_BACKSPACE = 1;
    public static final int KEY_ENTER = 2;
    public static final int KEY_ESCAPE = 3;
    public static final int KEY_TAB = 4;
    public static final int KEY_PASTE = 5;

    private final Screen parentScreen;

    private long lastNanos = System.nanoTime();

    /** Set if the menu threw. After that the screen closes itself and stays closed. */
    private boolean failed = false;

    /** Tracks {@code TextInputManager.startTextInput()} so it is paired correctly. */
    private boolean textInputOn;

    // --- Failure containment -------------------------------------------------

    /** A menu threw: log it once and close the screen on the game thread. */
    private void fail(RuntimeException error) {
        // The flag is set before logging, so a second throw from a later frame or event neither
        // logs again nor queues a second close.
        if (failed) return;
        failed = true;
        System.err.println("[WelmeBex] The menu failed and was closed: " + error);
        error.printStackTrace();
        // The close is queued through execute instead of running inside the handler that just
        // threw.
        runOnMain(this::goBack);
    }

    /**
     * Run one input callback, swallowing anything it throws. Returns {@code false}
     * when the menu has already failed or the callback did not handle the event, so
     * the vanilla handling underneath still runs.
     */
    private boolean safe(BooleanSupplier action) {
        if (failed) return false;
        try {
            return action.getAsBoolean();
        } catch (RuntimeException error) {
            fail(error);
            // Returning true after a throw marks the event as handled, so the vanilla handler
            // underneath does not also act on an event the menu failed halfway through.
            return true;
        }
    }

    // --- Screen wiring -------------------------------------------------------

    /**
     * @param parent the screen to return to. Anything that is not a Screen is
     *               treated as null. The pause menu is replaced with the title
     *               screen when no world is loaded.
     */
    protected UiScreen(String title, Object parent) {
        super(Component.literal(title));
        // A null or non-Screen parent gives goBack a null target, which closes to no screen or to
        // the fallback.
        this.parentScreen = parent instanceof Screen ? (Screen) parent : null;
    }

    /** Recompute layout for the current window size. */
    protected abstract void onLayout(int sw, int sh);

    /** Paint one frame. */
    protected abstract void onDraw(Gfx g, int mx, int my, float dt);

    /** Return true to mark the event as handled. */
    protected boolean onClick(double x, double y, int button) { return false; }
    protected boolean onRelease(double x, double y, int button) { return false; }
    protected boolean onDrag(double x, double y, int button, double dx, double dy) { return false; }
    protected boolean onScroll(double x, double y, double amount) { return false; }
    /** {@code key} is one of the {@code KEY_*} codes. */
    protected boolean onKey(int key) { return false; }
    protected boolean onChar(int codepoint) { return false; }

    // --- Mapping from the input records --------------------------------------

    /** Left=0, Right=1, anything else 2. */
    private static int button(int raw) {
        // The middle button and any extra mouse buttons all become 2.
        if (raw == 0) return 0;
        if (raw == 1) return 1;
        return 2;
    }

    /** Collapse a key event into one of the {@code KEY_*} codes. */
    private static int normalise(KeyEvent event) {
        // Checks run in order and the first match wins. A key reporting both escape and
        // confirmation becomes KEY_ESCAPE.
        if (event.isEscape()) return KEY_ESCAPE;
        if (event.isConfirmation()) return KEY_ENTER;
        if (event.isPaste()) return KEY_PASTE;
        if (event.isCycleFocus()) return KEY_TAB;
        // 259 is the GLFW backspace key code.
        return event.key() == 259 ? KEY_BACKSPACE : KEY_NONE;
    }

    // --- Text input ----------------------------------------------------------

    /** Start or stop text input on the game window; only acts when the state changes. */
    protected final void syncTextInput(boolean wanted) {
        if (wanted == textInputOn) return;
        // The flag changes before the call, so a start that throws still counts as on, and
        // removed() will try to stop it.
        textInputOn = wanted;
        try {
            if (wanted) Minecraft.getInstance().textInputManager().startTextInput();
            else Minecraft.getInstance().textInputManager().stopTextInput();
        } catch (RuntimeException ignored) {}
    }

    @Override
    public void removed() {
        // Text input is stopped before the screen is torn down, so it is not left on after this
        // screen goes away.
        syncTextInput(false);
        super.removed();
    }

    // --- Convenience helpers for the menus to share --------------------------

    protected final int screenWidth() {
        return this.width;
    }

    protected final int screenHeight() {
        return this.height;
    }

    protected final void goBack() {
        // Capture the destination once; if opening it throws, it is not retried.
        Minecraft mc = Minecraft.getInstance();
        boolean inWorld = mc.player != null && mc.level != null;
        Screen target = parentScreen;
        // Without a player and level the pause menu has nothing to return to.
        if (target instanceof PauseScreen && !inWorld) target = new TitleScreen();
        try {
            openScreen(target);
        } catch (RuntimeException error) {
            System.err.println("[WelmeBex] Could not reopen parent screen: " + error);
            error.printStackTrace();
            // In a world fall back to no screen, otherwise to the title screen.
            Screen fallback = inWorld ? null : new TitleScreen();
            // Skips the fallback when it would open the same thing again: a null target while in a
            // world, or a title screen twice. Two TitleScreen objects are never the same
            // reference, hence the instanceof check.
            if (target != fallback && !(target instanceof TitleScreen && fallback instanceof TitleScreen)) {
                try {
                    openScreen(fallback);
                } catch (RuntimeException again) {
                    System.err.println("[WelmeBex] Fallback screen failed: " + again);
                    // Last resort: show no screen at all.
                    openScreen(null);
                }
            }
        }
    }

    /** Opens a screen through {@code setScreenAndShow}. */
    private static void openScreen(Screen screen) {
        Minecraft.getInstance().setScreenAndShow(screen);
    }

    /**
     * Show {@code factory}'s screen on top of whatever is current, passing the
     * current screen as its parent.
     *
     * <p>While the chat screen is open, the new screen gets a {@code null} parent
     * and is opened at the end of the next client tick instead.</p>
     */
    public static void showWithCurrentParent(Function<Object, ? extends UiScreen> factory) {
        Minecraft mc = Minecraft.getInstance();
        Object parent = mc.gui.screen();
        if (!(parent instanceof ChatScreen)) {
            mc.setScreenAndShow(factory.apply(parent));
            return;
        }
        // Create the follow-on menu now, but open it on the next tick.
        pendingScreen = factory.apply(null);
        // The listener is registered once and stays for the rest of the session. It does nothing
        // while pendingScreen is null.
        if (!pendingHooked) {
            pendingHooked = true;
            ClientTickEvents.END_CLIENT_TICK
                    .register(client -> {
                        UiScreen next = pendingScreen;
                        if (next == null) return;
                        // Cleared before opening, so a screen is opened only once even if opening
                        // it throws.
                        pendingScreen = null;
                        Minecraft m = Minecraft.getInstance();
                        m.setScreenAndShow(next);
                    });
        }
    }

    private static volatile UiScreen pendingScreen;
    private static boolean pendingHooked;

    /** Run {@code task} on the game thread. */
    public static void runOnMain(Runnable task) {
        Minecraft.getInstance().execute(task);
    }

    /** The vanilla UI click sound. */
    public static void playClick() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance
                        .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /** The local player's name, or the empty string. */
    public static String selfName() {
        try {
            String name = Minecraft.getInstance().getUser().getName();
            // Empty string instead of null, so callers need no null check.
            return name == null ? "" : name;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /** Put text on the system clipboard. */
    public static void setClipboard(String value) {
        try {
            Minecraft.getInstance().keyboardHandler.setClipboard(value);
        } catch (RuntimeException ignored) {}
    }

    /** The system clipboard as text, or the empty string. */
    public static String clipboard() {
        try {
            String value = Minecraft.getInstance().keyboardHandler.getClipboard();
            // Empty string instead of null or a clipboard error.
            return value == null ? "" : value;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    // --- Vanilla Screen bridge -----------------------------------------------

    @Override
    protected void init() {
        // Lay out for the current screen size.
        onLayout(width, height);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        // Frame time is measured here, capped at 0.1 seconds.
        long now = System.nanoTime();
        // Example: at 60 fps, dt is about 0.0167. After a 2 second stall it is capped to 0.1, so
        // animations do not jump.
        float dt = Math.min(0.1F, (now - lastNanos) / 1_000_000_000F);
        lastNanos = now;
        // The clock still advances while failed, so there is no large dt if drawing were to
        // resume.
        if (failed) return;
        try {
            onDraw(new Gfx(graphics, font), mouseX, mouseY, dt);
        } catch (RuntimeException error) {
            fail(error);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Short-circuit: super runs only when the menu did not handle the click.
        return safe(() -> onClick(event.x(), event.y(), button(event.button())))
                || super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return safe(() -> onRelease(event.x(), event.y(), button(event.button())))
                || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return safe(() -> onDrag(event.x(), event.y(), button(event.button()), dx, dy))
                || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Only vertical scroll reaches the menu. Horizontal scroll goes to super alone.
        return safe(() -> onScroll(x, y, scrollY)) || super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // KEY_NONE is still passed to onKey before falling through to vanilla handling.
        if (safe(() -> onKey(normalise(event)))) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return safe(() -> onChar(event.codepoint())) || super.charTyped(event);
    }

    @Override
    public void onClose() {
        // Closing, including through Escape, goes through goBack rather than the default close.
        goBack();
    }
}
