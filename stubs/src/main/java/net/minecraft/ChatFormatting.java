// Stand-in for Minecraft's ChatFormatting: the text colours that the mod uses.
package net.minecraft;

public enum ChatFormatting {
    GRAY(0xAAAAAA),
    GOLD(0xFFAA00),
    DARK_GRAY(0x555555);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
