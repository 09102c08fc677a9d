// Stand-in for Minecraft's Screen: a GUI screen with its size, font and input callbacks, which do
// nothing unless a subclass handles them.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Stores size and font at init, then runs the subclass's setup hook.
 */
public class Screen {
    public int f_96543_;
    public int f_96544_;
    public Font f_96547_;
    private final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /**
     * What Minecraft calls when the screen becomes current.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        f_96543_ = width;
        f_96544_ = height;
        f_96547_ = minecraft.f_91062_;
        m_7856_();
    }

    protected void m_7856_() {
    }

    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(null);
    }

    public boolean m_7043_() {
        return true;
    }

    public void m_86600_() {
    }

    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    public void m_280273_(GuiGraphics guiGraphics) {
        // One flat fill always, unlike Minecraft, which draws a gradient over a world and dirt
        // without one.
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    public static boolean m_96638_() {
        return Minecraft.m_91087_().f_91068_.isShiftDown();
    }
}
