// Stand-in for JEI's IJeiInputHandler: gets the input inside its area, with the mouse relative to it.
package mezz.jei.api.gui.inputs;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface IJeiInputHandler {
    ScreenRectangle getArea();

    boolean handleInput(double mouseX, double mouseY, IJeiUserInput input);
}
