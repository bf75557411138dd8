// Stand-in for the game's AbstractWidget: a widget with a box, a label, an alpha and focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener, Renderable {
    private int x;
    private int y;
    private int width;
    private final int height;
    private Component message;
    private boolean focused;
    protected float alpha = 1.0F;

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
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubled) {
        focused = true;
        onClick();
        return true;
    }

    protected void onClick() {
    }

    /** Draws the label (recorded by the graphics); a widget with alpha 0 is drawn by its owner instead. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (alpha > 0.0F) {
            graphics.centeredText(Minecraft.getInstance().font, message.getString(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
        }
    }
}
