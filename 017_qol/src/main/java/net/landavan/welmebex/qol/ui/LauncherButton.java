/*
 * Draws a small bottom-left menu entry whose visibility, enabled state and label are re-read from
 * LauncherPromo on every frame. While the promo is hidden it draws nothing and ignores the mouse.
 * While an install is WORKING it shows the install status but cannot be clicked. A click opens
 * LauncherPromoScreen on top of the hosting screen.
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

/** Menu entry that opens the launcher promo screen; only shown while the promo is visible. */
public final class LauncherButton extends AbstractWidget {
    /**
     * Text scale shared by the fitting, the width measurement and the drawing of the label, so the
     * card width matches the drawn text.
     */
    private static final float SCALE = 0.72F;
    /**
     * The hosting screen, used both for the bottom anchor and as the parent of the promo screen.
     */
    private final Screen screen;
    /**
     * Hover blend from 0 to 1, eased each frame and fed to Theme.mix for the card and text
     * colours.
     */
    private float hover;
    /**
     * Timestamp of the previous render, used to make the hover easing depend on time rather than
     * frame rate.
     */
    private long last = System.nanoTime();
    /**
     * Text drawn last frame, reused for narration; it stays empty until the first visible render.
     */
    private String lastLabel = "";

    public LauncherButton(Screen screen, int x, int y) {
        // The 120 width is a placeholder; each render resizes the widget to its text.
        super(x, y, 120, 16, Component.literal(LAUNCHER_LABEL));
        this.screen = screen;
        // Stays disabled until the first render checks the promo state.
        this.active = false;
    }

    private static final String LAUNCHER_LABEL = "Get the WelmeBex Launcher";

    private String label() {
        return switch (LauncherPromo.state()) {
            case WORKING -> "Installing: " + LauncherPromo.status();
            case FAILED -> "Install failed, try again";
            default -> LAUNCHER_LABEL;
        };
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        boolean on = LauncherPromo.visible();
        // Recomputed every frame, so clicks are refused while hidden or while an install is
        // running.
        active = on && LauncherPromo.state() != LauncherPromo.State.WORKING;
        if (!on) return;
        long now = System.nanoTime();
        // dt is capped at 0.1 s, so a long stall cannot jump the animation.
        float dt = Math.min(0.1F, (now - last) / 1.0E9F);
        last = now;
        // The hover value closes min(1, dt*14) of the gap to its target, e.g. at dt 0.05 it closes
        // 70% of the gap per frame.
        hover += ((isHoveredOrFocused() && active ? 1.0F : 0.0F) - hover) * Math.min(1.0F, dt * 14.0F);

        Draw d = new Draw(graphics, Minecraft.getInstance().font, true);
        String text = d.fit(label(), 200.0F, SCALE, true);
        // The card is 20 wider than the fitted text, leaving room for the dot on the left.
        int w = Math.round(d.width(text, SCALE, true)) + 20;
        setWidth(w);
        setX(6);
        // The widget is re-anchored every frame, so it follows the screen height after a resize.
        setY(screen.height - 36);
        Ui.card(d, getX(), getY(), w, getHeight(), 4, Theme.mix(0x1A0A0C12, 0x1CFFFFFF, hover),
                Theme.mix(0x0FFFFFFF, 0x2EFFFFFF, hover));
        d.dot(getX() + 7, getY() + getHeight() / 2 - 2, 4,
                LauncherPromo.state() == LauncherPromo.State.FAILED ? 0xFFF87171 : 0xFFFF8A2A);
        d.labelMid(text, getX() + 15, getY() + getHeight() / 2.0F, Theme.mix(0xFFC0C3CC, 0xFFECEEF2, hover), SCALE, true);
        lastLabel = text;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Hidden buttons report no hover, so clicks and tooltips pass through them.
        return LauncherPromo.visible() && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (!active) return;
        Minecraft.getInstance().setScreenAndShow(new LauncherPromoScreen(screen));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.literal(lastLabel.isEmpty() ? LAUNCHER_LABEL : lastLabel));
    }

}
