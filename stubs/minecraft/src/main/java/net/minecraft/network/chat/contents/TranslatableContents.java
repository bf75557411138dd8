// Stand-in for the game's TranslatableContents: a text given by a translation key.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key) implements ComponentContents {
    public String getKey() {
        return key;
    }

    @Override
    public String text() {
        return key;
    }
}
