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
import org.lwjgl.glfw.GLFW;

/**
 * Base screen for the mod's menus.
 *
 * <p>A screen subclasses this, implements {@link #onLayout(int, int)} to place
 * its widgets and {@link #onDraw(Gfx, int, int, float)} to paint them, and in
 * return gets a {@link Gfx} painter, a frame clock and normalised input.
 *
 * <h3>Input protocol</h3>
 * <p>Mouse buttons arrive as small ints ({@code 0}, {@code 1}, {@code 2}),
 * keys as {@link KeyEvent}s collapsed to the small {@code KEY_*} set below.
 *
 * <h3>Crash containment</h3>
 * <p>Every entry point runs through {@link #safe(BooleanSupplier)}: if the menu
 * throws, it is closed and the parent restored (see
 * {@link #fail(RuntimeException)}).
 */
public abstract class UiScreen extends Screen {

  /** Portable key codes delivered to {@link #onKey(int)}. */
  public static final int KEY_NONE = 0;

  public static final int KEY_BACKSPACE = 1;
  public static final int KEY_ENTER = 2;
  public static final int KEY_ESCAPE = 3;
  public static final int KEY_TAB = 4;
  public static final int KEY_PASTE = 5;

  /** Where Back/Escape returns to; {@code null} when the parent was not a screen. */
  private final Screen parentScreen;

  /** High-resolution time of the previous frame, for the frame clock. */
  private long lastNanos = System.nanoTime();

  /** Once a screen has thrown, it is closed; further frames are no-ops. */
  private boolean failed = false;

  /** Whether text input is currently started for this screen. */
  private boolean textInputOn;

  protected UiScreen(String title, Object parent) {
    super(Component.literal(title));
    // Any parent that is not a Screen is stored as null, so goBack then opens no screen.
    this.parentScreen = (parent instanceof Screen s) ? s : null;
  }

  // ─── Subclass contract ────────────────────────────────────────────────

  /**
   * Place widgets for the (possibly resized) content area.
   */
  protected abstract void onLayout(int width, int height);

  /**
   * Paint one frame. {@code dt} is the time since the previous frame in
   * seconds, capped at 0.1.
   */
  protected abstract void onDraw(Gfx gfx, int mouseX, int mouseY, float dt);

  /** Mouse press. Return true when consumed. */
  protected boolean onClick(double mx, double my, int button) { return false; }

  /** Mouse release. */
  protected boolean onRelease(double mx, double my, int button) { return false; }

  /** Mouse drag with per-axis deltas. */
  protected boolean onDrag(double mx, double my, int button, double dx, double dy) { return false; }

  /** Scroll wheel. */
  protected boolean onScroll(double mx, double my, double delta) { return false; }

  /** Normalised key action (one of the {@code KEY_*} codes); return true when consumed. */
  protected boolean onKey(int key) { return false; }

  /** Typed character; return true when consumed. */
  protected boolean onChar(int codepoint) { return false; }

  // ─── Input normalisation ──────────────────────────────────────────────

  /** Map a raw mouse button to the value passed to the subclass hooks. */
  private static int button(int mc) {
    // Raw 0 maps to 0, raw 1 maps to 1, and every other value maps to 2.
    // Subclasses therefore only ever see 0, 1 or 2.
    return mc == 0 ? 0 : (mc == 1 ? 1 : 2);
  }

  /** Collapse a Mojang key event to one of the {@code KEY_*} codes. */
  private static int normalise(KeyEvent e) {
    // The checks run in this order, so an event matching several predicates gets the first code
    // that applies. Anything unmatched becomes KEY_NONE and is still passed to onKey.
    if (e.isEscape()) return KEY_ESCAPE;
    if (e.isConfirmation()) return KEY_ENTER;
    if (e.isPaste()) return KEY_PASTE;
    if (e.isCycleFocus()) return KEY_TAB;
    return e.key() == GLFW.GLFW_KEY_BACKSPACE ? KEY_BACKSPACE : KEY_NONE;
  }

  // ─── Text-field lifecycle ─────────────────────────────────────────────

  /**
   * Start or stop the client's text input for this screen, only when the
   * wanted state differs from the current one.
   */
  protected final void syncTextInput(boolean wanted) {
    // Start and stop calls happen only on a real state change. The flag is set before the call, so
    // a throwing manager is not retried on every later call.
    if (wanted == textInputOn) return;
    textInputOn = wanted;
    try {
      if (wanted) {
        Minecraft.getInstance().textInputManager().startTextInput(this);
      } else {
        Minecraft.getInstance().textInputManager().stopTextInput(this);
      }
    } catch (RuntimeException ignored) {
      // Text input is best-effort.
    }
  }

  @Override
  public void removed() {
    // Text input is released whenever the screen is removed, however it was closed.
    syncTextInput(false);
    super.removed();
  }

  // ─── Geometry / navigation ────────────────────────────────────────────

  protected final int screenWidth() { return width; }

  protected final int screenHeight() { return height; }

  /**
   * Back to the parent screen; a pause-menu parent outside a world is replaced
   * by the title screen.
   */
  protected final void goBack() {
    Minecraft mc = Minecraft.getInstance();
    // Both the player and the level must be present to count as being in a world.
    boolean inWorld = mc.player != null && mc.level != null;
    // A pause-menu parent is swapped for a fresh title screen when there is no world. A null
    // parent closes to no screen.
    Screen target = (parentScreen instanceof PauseScreen && !inWorld) ? new TitleScreen() : parentScreen;
    try {
      openScreen(target);
    } catch (RuntimeException e) {
      // Fall back to the title screen (or no screen in a world), then to no screen.
      System.err.println("[WelmeBex] Could not reopen parent screen: " + e);
      e.printStackTrace();
      // The fallback is no screen inside a world and a new title screen outside one. It is skipped
      // when it would repeat the target that just failed (both null, or both title screens).
      Screen title = inWorld ? null : new TitleScreen();
      if (target != title && !(target instanceof TitleScreen && title instanceof TitleScreen)) {
        try {
          openScreen(title);
        } catch (RuntimeException inner) {
          System.err.println("[WelmeBex] Fallback screen failed: " + inner);
          // This is the last resort. If it throws too, the exception reaches the caller.
          openScreen(null);
        }
      }
    }
  }

  /** Show {@code screen}, or no screen for {@code null}. */
  private static void openScreen(Screen screen) {
    Minecraft.getInstance().setScreenAndShow(screen);
  }

  /** Open {@code factory.apply(currentScreen)} with the current screen as its
   * parent. When the chat is open, the screen is created without a parent and
   * shown at the end of the next client tick. */
  public static void showWithCurrentParent(Function<Object, ? extends UiScreen> factory) {
    Minecraft mc = Minecraft.getInstance();
    Object current = mc.gui.screen();
    // While chat is open, the new screen gets no parent and opens at the end of the next client
    // tick. Only the latest pending screen is kept, so a second call before that tick replaces the
    // first.
    if (current instanceof ChatScreen) {
      pendingScreen = factory.apply(null);
      // The tick listener is registered once and stays registered. Later calls only set
      // pendingScreen.
      if (!pendingHooked) {
        pendingHooked = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
          UiScreen next = pendingScreen;
          if (next != null) {
            // The field is cleared before showing, so each pending screen opens exactly once.
            pendingScreen = null;
            Minecraft m = Minecraft.getInstance();
            m.setScreenAndShow(next);
          }
        });
      }
    } else {
      mc.setScreenAndShow(factory.apply(current));
    }
  }

  /**
   * This is set by showWithCurrentParent and read in the end-of-tick callback.
   */
  private static volatile UiScreen pendingScreen;
  private static boolean pendingHooked;

  // ─── Side effects ─────────────────────────────────────────────────────

  /** Marshal {@code task} to the client thread. */
  public static void runOnMain(Runnable task) {
    Minecraft.getInstance().execute(task);
  }

  /** The vanilla button click sound. */
  public static void playClick() {
    Minecraft.getInstance().getSoundManager()
        .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
  }

  public static String selfName() {
    try {
      String n = Minecraft.getInstance().getUser().getName();
      // This never returns null. A failing or missing lookup yields an empty string.
      return n == null ? "" : n;
    } catch (RuntimeException e) {
      return "";
    }
  }

  public static void setClipboard(String value) {
    try {
      Minecraft.getInstance().keyboardHandler.setClipboard(value);
    } catch (RuntimeException ignored) {
      // Clipboard is best-effort.
    }
  }

  public static String clipboard() {
    try {
      String c = Minecraft.getInstance().keyboardHandler.getClipboard();
      // This never returns null. A failing or missing lookup yields an empty string.
      return c == null ? "" : c;
    } catch (RuntimeException e) {
      return "";
    }
  }

  // ─── Frame + input wiring ─────────────────────────────────────────────

  /** Sync the live size into the subclass after every resize. */
  protected void init() {
    // init runs on first open and again on each resize, so onLayout can be called many times.
    onLayout(width, height);
  }

  /** Paint one frame through {@link #onDraw(Gfx, int, int, float)}. */
  public void extractRenderState(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
    long now = System.nanoTime();
    // Example: a 250 ms stall gives dt = 0.1, and a 16 ms frame gives about 0.016. The first frame
    // measures from construction time.
    float dt = Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
    lastNanos = now;
    // The clock above still advances after a failure, but nothing is drawn.
    if (failed) return;
    try {
      onDraw(new Gfx(gg, font), mouseX, mouseY, dt);
    } catch (RuntimeException e) {
      fail(e);
    }
  }

  /** Report the first error and close the menu. */
  private void fail(RuntimeException e) {
    if (failed) return;
    // Only the first error is reported, and only one goBack is queued.
    failed = true;
    System.err.println("[WelmeBex] The menu failed and was closed: " + e);
    e.printStackTrace();
    // Close through the client thread's task queue rather than inline.
    runOnMain(this::goBack);
  }

  /** Run an input action behind the crash firewall. */
  private boolean safe(BooleanSupplier action) {
    // A failed screen returns false, so events fall through to the vanilla Screen handlers.
    if (failed) return false;
    try {
      return action.getAsBoolean();
    } catch (RuntimeException e) {
      fail(e);
      return true; // consume the event on the broken frame
    }
  }

  @Override public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
    // The subclass sees the event first. Vanilla handling runs only when the subclass returns
    // false.
    return safe(() -> onClick(e.x(), e.y(), button(e.button()))) || super.mouseClicked(e, dbl);
  }

  @Override public boolean mouseReleased(MouseButtonEvent e) {
    return safe(() -> onRelease(e.x(), e.y(), button(e.button()))) || super.mouseReleased(e);
  }

  @Override public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
    return safe(() -> onDrag(e.x(), e.y(), button(e.button()), dx, dy))
        || super.mouseDragged(e, dx, dy);
  }

  @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
    // Only the vertical amount sy reaches onScroll. The horizontal sx goes only to the superclass.
    return safe(() -> onScroll(mx, my, sy)) || super.mouseScrolled(mx, my, sx, sy);
  }

  @Override public boolean keyPressed(KeyEvent e) {
    // KEY_NONE still reaches onKey. An unconsumed key, such as Escape, falls through to vanilla
    // handling.
    if (safe(() -> onKey(normalise(e)))) return true;
    return super.keyPressed(e);
  }

  @Override public boolean charTyped(CharacterEvent e) {
    return safe(() -> onChar(e.codepoint())) || super.charTyped(e);
  }

  /** Closing returns to the parent screen. */
  @Override public void onClose() {
    // Any vanilla close returns to the parent instead of clearing the screen.
    goBack();
  }
}
