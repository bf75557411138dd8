// Stand-in for the 1.8.9 literal chat text (intermediary class_1989); toString gives the plain text of all parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iteration gives the parts themselves, where the game gives copies inheriting the parent's style;
 * toString gives plain text, not the game's field dump.
 */
public class class_1989 implements class_1982 {
    private final String text;
    private final List<class_1982> siblings = new ArrayList<class_1982>();
    private class_1986 style;

    public class_1989(String text) {
        this.text = text;
    }

    @Override
    public class_1982 method_7467(class_1982 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_1982 method_7468(class_1986 style) {
        this.style = style;
        return this;
    }

    @Override
    public class_1986 method_7470() {
        if (style == null) {
            style = new class_1986();
        }
        return style;
    }

    @Override
    public String method_7473() {
        return text;
    }

    @Override
    public Iterator<class_1982> iterator() {
        List<class_1982> parts = new ArrayList<class_1982>();
        parts.add(this);
        for (class_1982 sibling : siblings) {
            for (class_1982 part : sibling) {
                parts.add(part);
            }
        }
        return parts.iterator();
    }

    @Override
    public String toString() {
        StringBuilder plain = new StringBuilder();
        for (class_1982 part : this) {
            plain.append(part.method_7473());
        }
        return plain.toString();
    }
}
