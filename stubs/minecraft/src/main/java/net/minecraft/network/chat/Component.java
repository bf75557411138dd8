// Stand-in for the game's Component: a chat text with a style and child texts.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

import java.util.Optional;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    ComponentContents getContents();

    Style getStyle();

    java.util.List<Component> getSiblings();

    /** The plain text of this component and all its children. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, text) -> {
            out.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return out.toString();
    }

    /** Hands each piece of text with its effective style to the consumer until one returns a value. */
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        // A component's own style replaces the one it sits in, unless it has none.
        Style style = getStyle() == Style.EMPTY ? parent : getStyle();
        Optional<T> found = consumer.accept(style, getContents().text());
        for (Component sibling : getSiblings()) {
            if (found.isPresent()) {
                return found;
            }
            found = sibling.visit(consumer, style);
        }
        return found;
    }

    default FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return () -> text;
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key));
    }
}
