// Stand-in for the game's StyledFormat: a score written as a number in a style.
package net.minecraft.network.chat.numbers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public record StyledFormat(ChatFormatting style) implements NumberFormat {
    public static final StyledFormat SIDEBAR_DEFAULT = new StyledFormat(ChatFormatting.RED);

    @Override
    public MutableComponent format(int value) {
        return Component.literal(Integer.toString(value)).withStyle(style);
    }
}
