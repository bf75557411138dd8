// Stand-in for the game's Style: colour, bold, underline, font and click/hover events of a chat text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, false, null, null, null);

    private final TextColor color;
    private final boolean bold;
    private final boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final FontDescription font;

    private Style(TextColor color, boolean bold, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent,
                  FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withColor(TextColor color) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent, font);
    }

    public Style withColor(ChatFormatting format) {
        return format.getColor() == null ? this : withColor(TextColor.fromRgb(format.getColor()));
    }

    /**
     * Null becomes false here, while the game keeps null as unset so that the parent's bold shows
     * through.
     */
    public Style withBold(Boolean bold) {
        return new Style(color, bold != null && bold, underlined, clickEvent, hoverEvent, font);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, bold, underlined != null && underlined, clickEvent, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent, font);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent, font);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent, font);
    }

    /** Applies one formatting code: a colour, bold, or reset. */
    public Style applyFormat(ChatFormatting format) {
        // Underline, italic and the other non-colour codes fall to withColor here, while the game
        // sets their own flags.
        return switch (format) {
            case RESET -> EMPTY;
            case BOLD -> withBold(true);
            default -> withColor(format);
        };
    }
}
