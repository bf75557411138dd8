// Stand-in for the game's AbstractWidget: a widget with a box, a label, an alpha and focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener, Renderable {
    private int x;
    private int y;
    private int width;
    private final int height;
    private Component message;
    private boolean focused;
    protected float alpha = 1.0F;
    public boolean active = true;
    protected boolean isHovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isFocused() {
        return focused;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Unlike the game, this stub does not also require the widget to be active and visible;
        // only the box counts, with its right and bottom edges outside.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** An inactive widget takes no clicks. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Unlike the game, the mouse button and the pointer position are not checked, so a right
        // click or a click outside the box still presses an active widget.
        if (!active) {
            return false;
        }
        focused = true;
        onClick(event, doubled);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubled) {
        onClick();
    }

    protected void onClick() {
    }

    public boolean isHoveredOrFocused() {
        return isHovered || focused;
    }

    /** Notes the hover, then draws the widget. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        isHovered = isMouseOver(mouseX, mouseY);
        extractWidgetRenderState(graphics, mouseX, mouseY, delta);
    }

    /** Draws the label (recorded by the graphics); a widget with alpha 0 is drawn by its owner instead. */
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (alpha > 0.0F) {
            graphics.centeredText(Minecraft.getInstance().font, message.getString(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
        }
    }

    /** What the narrator reads for the widget (the stand-in has no narrator). */
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
