/*
 * Draws a small call-to-action pill in the bottom-left corner that prompts installing the launcher
 * and mirrors LauncherPromo's install state. Each render pass recomputes whether the button is
 * clickable, eases a hover value, resizes the button to its fitted label and repositions it.
 * Hit-testing is gated on visibility, and clicks open LauncherPromoScreen. Narration reads the
 * label cached by the latest render.
 */
package net.landavan.welmebex.qol.ui;

import net.landavan.welmebex.qol.launcher.LauncherPromo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** The bottom-left WelmeBex Launcher call to action, shown only while
 *  LauncherPromo.visible() is true. */
public final class LauncherButton extends AbstractWidget {
    private static final float SCALE = 0.72f;

    private final Screen screen;
    /**
     * Eased hover amount from 0 to 1, used to blend the card and text colours.
     */
    private float hover;
    /**
     * Timestamp of the previous render, used to measure frame time for the hover easing.
     */
    private long last = System.nanoTime();
    private String lastLabel = "";

    public LauncherButton(Screen screen, int defaultX, int defaultY) {
        super(defaultX, defaultY, 120, 16, Component.literal("Get the WelmeBex Launcher"));
        this.screen = screen;
        // Stays inactive until the first render decides from LauncherPromo's state.
        active = false;
    }

    private String label() {
        return switch (LauncherPromo.state()) {
            case WORKING -> "Installing: " + LauncherPromo.status();
            case FAILED -> "Install failed, try again";
            default -> "Get the WelmeBex Launcher";
        };
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics) {
        boolean visible = LauncherPromo.visible();
        // Recomputed every frame, so the button cannot be activated while an install is WORKING.
        active = visible && LauncherPromo.state() != LauncherPromo.State.WORKING;
        if (!visible) return;

        long now = System.nanoTime();
        // Frame time is capped at 0.1 s so a long stall cannot make the hover jump.
        float dt = Math.min(0.1f, (now - last) / 1_000_000_000f);
        last = now;
        float want = (isHovered() || isFocused()) && active ? 1f : 0f;
        // Closes a fraction of the remaining gap each frame: at dt 0.016 that is 0.224 of it, and
        // any dt of about 0.072 or more snaps straight to the target.
        hover += (want - hover) * Math.min(1f, dt * 14f);

        Draw d = new Draw(graphics, Minecraft.getInstance().font, true);
        String text = d.fit(label(), 200, SCALE, true);
        // The 20 px of padding leaves room for the dot before the text, which starts 15 px in.
        int w = Math.round(d.width(text, SCALE, true)) + 20;
        setWidth(w);
        setX(6);
        // Read every frame, so the button follows screen resizes.
        setY(screen.height - 36);

        Ui.card(d, getX(), getY(), w, getHeight(), 4,
                Theme.mix(0x1A0A0C12, 0x1CFFFFFF, hover),
                Theme.mix(0x0FFFFFFF, 0x2EFFFFFF, hover));
        // Orange dot while idle; a red dot when the last install failed.
        d.dot(getX() + 7, getY() + getHeight() / 2 - 2, 4,
                LauncherPromo.state() == LauncherPromo.State.FAILED ? 0xFFF87171 : 0xFFFF8A2A);
        d.labelMid(text, getX() + 15, getY() + getHeight() / 2f,
                Theme.mix(0xFFC0C3CC, 0xFFECEEF2, hover), SCALE, true);
        lastLabel = text;
    }

    /** Hidden widgets must not eat clicks. */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return LauncherPromo.visible() && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        if (active) Minecraft.getInstance().setScreenAndShow(new LauncherPromoScreen(screen));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        narration.add(NarratedElementType.TITLE,
                Component.literal(lastLabel.isEmpty() ? "Get the WelmeBex Launcher" : lastLabel));
    }
}
