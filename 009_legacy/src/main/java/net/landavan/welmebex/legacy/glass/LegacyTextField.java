/*
 * Holds one line of text that only ever grows through type, so set and paste obey the same length
 * cap and mode filter as keystrokes. set empties the buffer before typing, while paste appends.
 * NAME mode accepts letters, digits and underscore; TAG mode accepts letters and digits and
 * uppercases them. submit runs the registered callback when one is set.
 */
package net.landavan.welmebex.legacy.glass;

/** A small single-line text buffer with per-mode character filtering and a submit callback. */
public final class LegacyTextField {
    public enum Mode { TEXT, NAME, TAG }

    private final Mode mode;
    private final int maxLength;
    private String value = "";
    private Runnable submit;

    public LegacyTextField(Mode mode, int maxLength) {
        this.mode = mode;
        this.maxLength = maxLength;
    }

    public void onSubmit(Runnable submit) {
        this.submit = submit;
    }

    public String value() {
        return value;
    }

    public void set(String text) {
        // Resets first, so a null argument leaves the value empty.
        value = "";
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            type(text.charAt(i));
        }
    }

    public void clear() {
        value = "";
    }

    public void type(char ch) {
        // Drops input once the length reaches maxLength, plus control characters below space and
        // DEL; a maxLength of zero or less accepts nothing.
        if (value.length() >= maxLength || ch < 32 || ch == 127) {
            return;
        }
        if (mode == Mode.NAME && !Character.isLetterOrDigit(ch) && ch != '_') {
            return;
        }
        if (mode == Mode.TAG) {
            if (!Character.isLetterOrDigit(ch)) {
                return;
            }
            // Example: typing 'a' in TAG mode stores 'A'.
            ch = Character.toUpperCase(ch);
        }
        value += ch;
    }

    public void backspace() {
        if (!value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
        }
    }

    public void paste(String text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            type(text.charAt(i));
        }
    }

    public void submit() {
        if (submit != null) {
            submit.run();
        }
    }
}
