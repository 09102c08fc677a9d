// Stand-in for Minecraft's client: the one instance with its joined level, current screen, font and
// keyboard, and a GUI of 854x480.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.Level;

public final class Minecraft {
    public static final int GUI_WIDTH = 854;
    public static final int GUI_HEIGHT = 480;
    private static final Minecraft INSTANCE = new Minecraft();

    public Level f_91073_;
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();

    private Minecraft() {
    }

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
