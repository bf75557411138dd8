package net.landavan.welmebex.client.gui.ui;

/**
 * Character-validated text model. The {@link Mode} decides which codepoints
 * type() accepts; accepts() exposes the same predicate so hosts can filter
 * keyboard input.
 */
public final class TextInput {

    public enum Mode {
        /** Letters, digits, underscore. */
        NAME,
        /** Letters and digits only, uppercased. */
        TAG,
        /** Printable characters below U+10000, except DEL. */
        TEXT
    }

    private final Mode mode;
    private final int max;
    private String value = "";
    private Runnable onSubmit;

    public TextInput(Mode mode, int max) {
        this.mode = mode;
        this.max = max;
    }

    public TextInput onSubmit(Runnable action) {
        this.onSubmit = action;
        return this;
    }

    public String value() {
        return value;
    }

    public void clear() {
        value = "";
    }

    /** Replaces the content (sanitized through the same rules). */
    public void set(String text) {
        // Cleared first so the new text goes through the filter and the length cap from empty.
        value = "";
        paste(text);
    }

    /** Whether the mode's whitelist admits this codepoint -- for host keyboards. */
    public boolean accepts(int codepoint) {
        return switch (mode) {
            case NAME -> codepoint >= 'a' && codepoint <= 'z'
                    || codepoint >= 'A' && codepoint <= 'Z'
                    || codepoint >= '0' && codepoint <= '9'
                    || codepoint == '_';
            case TAG -> codepoint >= 'a' && codepoint <= 'z'
                    || codepoint >= 'A' && codepoint <= 'Z'
                    || codepoint >= '0' && codepoint <= '9';
            // The upper bound keeps TEXT inside one char, which type() relies on when it casts the
            // codepoint.
            case TEXT -> codepoint >= 32 && codepoint != 127 && codepoint < 0x10000;
        };
    }

    /** Appends one codepoint honoring the mode rules and the length cap. */
    public void type(int codepoint) {
        // max counts chars and is checked before appending, so value never grows past max. Extra
        // input is dropped silently.
        if (value.length() >= max || !accepts(codepoint)) {
            return;
        }
        // TAG input is stored uppercased whatever case was typed.
        value += mode == Mode.TAG
                ? String.valueOf(Character.toUpperCase((char) codepoint))
                : String.valueOf((char) codepoint);
    }

    public void backspace() {
        if (!value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
        }
    }

    /** Pastes through the same character filter. */
    public void paste(String text) {
        // Each char goes through type(), so pasted text is filtered and capped like typed text.
        // text must not be null.
        for (char piece : text.toCharArray()) {
            type(piece);
        }
    }

    /** Fires the Enter handler when linked. */
    public void submit() {
        if (onSubmit != null) {
            onSubmit.run();
        }
    }
}
