// Stand-in for Minecraft's KeyboardHandler: the clipboard and whether shift is held.
package net.minecraft.client;

public final class KeyboardHandler {
    private String clipboard = "";
    private boolean shiftDown;

    public void m_90911_(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }

    public boolean isShiftDown() {
        return shiftDown;
    }

    public void setShiftDown(boolean shiftDown) {
        this.shiftDown = shiftDown;
    }
}
