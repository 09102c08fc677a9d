// Stand-in for Minecraft's Font: 9 px lines and 6 px per character.
package net.minecraft.client.gui;

public final class Font {
    public static final int CHAR_WIDTH = 6;

    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public String m_92834_(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / CHAR_WIDTH)));
    }
}
