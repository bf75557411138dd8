package net.landavan.welmebex.client.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registry for every debug action behind /welmebex debug.
 *
 * Each part of the mod adds its own action here by name; the first word of
 * a debug line picks the action, the rest are its arguments.
 */
public final class DebugCommandRegistry {

    /** Where a debug action prints its results. */
    public interface Output {
        void info(String message);

        void success(String message);

        void error(String message);

        /** A labelled value line. */
        void value(String label, String text);
    }

    public interface Handler {
        void run(String[] args, Output out);
    }

    /**
     * Tab completion. `index` is the 0 based position of the argument being
     * completed right now, `previous` are the words already typed. Returning
     * a static list covers fixed choices.
     */
    public interface Suggester {
        List<String> suggest(int index, String[] previous);
    }

    public record Entry(String name, String usage, String description, Handler handler, Suggester suggester) {}

    /**
     * Insertion order is kept for listing and completion. Keys are always lower case.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private DebugCommandRegistry() {}

    /** Registers an action without tab completion. */
    public static synchronized void register(String name, String usage, String description, Handler handler) {
        register(name, usage, description, handler, null);
    }

    public static synchronized void register(String name, String usage, String description, Handler handler, Suggester suggester) {
        // A name may not contain a space, because dispatch splits the line on whitespace and only
        // the first word picks the action.
        if (name == null || name.isBlank() || name.contains(" ") || handler == null) {
            throw new IllegalArgumentException("Debug command needs a one word name and a handler");
        }
        String key = name.toLowerCase(Locale.ROOT);
        // Registering an existing name replaces the earlier entry, and the entry keeps its first
        // position in the order.
        ENTRIES.put(key, new Entry(key, usage == null ? key : usage, description == null ? "" : description, handler, suggester));
    }

    public static synchronized Entry lookup(String name) {
        return name == null ? null : ENTRIES.get(name.toLowerCase(Locale.ROOT));
    }

    public static synchronized List<Entry> entries() {
        // Returns a snapshot, so later registrations do not show up in a list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(ENTRIES.values()));
    }

    public static synchronized List<String> names() {
        return new ArrayList<>(ENTRIES.keySet());
    }

    /**
     * Runs one line, first word is the action name, the rest are its
     * arguments. Returns false (and says so) for a missing or unknown action.
     */
    public static boolean dispatch(String line, Output out) {
        String[] words = split(line);
        if (words.length == 0) {
            out.error("Missing debug action. Use /welmebex debug for the list.");
            return false;
        }

        Entry entry = lookup(words[0]);
        if (entry == null) {
            out.error("Unknown debug action: " + words[0]);
            return false;
        }

        try {
            // The handler sees only the arguments; the action name is stripped off.
            entry.handler().run(Arrays.copyOfRange(words, 1, words.length), out);
        } catch (RuntimeException e) {
            // An action never gets to crash the command source around it.
            out.error(words[0] + " failed: " + e.getMessage());
        }
        // True means the action was found, even when its handler threw.
        return true;
    }

    /**
     * Tab completion for `debug <args>`. The first word is the action
     * name, later words come from that action's own suggester. Matching is
     * a case insensitive prefix test.
     */
    public static List<String> complete(String typed) {
        String text = typed == null ? "" : typed;
        // A trailing space means a new word has begun. For "elo " the words are ["elo"], done is 1
        // and current is "". For "elo 15", current is "15" and previous is empty. Either way the
        // suggester is asked for index 0.
        boolean fresh = text.isEmpty() || text.endsWith(" ");
        String[] words = split(text);
        String current = fresh ? "" : words[words.length - 1].toLowerCase(Locale.ROOT);
        int done = fresh ? words.length : words.length - 1;

        List<String> options;
        if (done == 0) {
            options = names();
        } else {
            Entry entry = lookup(words[0]);
            if (entry == null || entry.suggester() == null) return List.of();
            String[] previous = Arrays.copyOfRange(words, 1, done);
            List<String> found = entry.suggester().suggest(done - 1, previous);
            options = found == null ? List.of() : found;
        }

        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option != null && option.toLowerCase(Locale.ROOT).startsWith(current)) out.add(option);
        }
        return out;
    }

    /** A suggester that only ever completes one fixed argument slot. */
    public static Suggester choices(String... options) {
        List<String> list = List.of(options);
        // Only the first argument gets suggestions; later slots get an empty list.
        return (index, previous) -> index == 0 ? list : List.of();
    }

    static String[] split(String line) {
        String trimmed = line == null ? "" : line.trim();
        // Splits on runs of whitespace. A blank line gives an empty array rather than [""].
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    /** Test hook. */
    static synchronized void clearForTests() {
        ENTRIES.clear();
    }
}
