// Stand-in for Minecraft's MutableComponent: literal text with an optional colour style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private ChatFormatting style;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent m_130940_(ChatFormatting style) {
        // This replaces any earlier colour, whereas the game's withStyle merges the format into
        // the existing style.
        this.style = style;
        return this;
    }

    public ChatFormatting getStyle() {
        return style;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public MutableComponent m_6881_() {
        return new MutableComponent(text).m_130940_(style);
    }

    @Override
    public String toString() {
        return text;
    }
}
