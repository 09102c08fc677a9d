// Stand-in for JEI's IRecipeWidget: drawn at its position inside a recipe; draw gets the mouse
// relative to the recipe, getTooltip relative to the widget.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.builder.ITooltipBuilder;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;

public interface IRecipeWidget {
    ScreenPosition getPosition();

    default void draw(GuiGraphics guiGraphics, double mouseX, double mouseY) {
    }

    default void getTooltip(ITooltipBuilder tooltip, double mouseX, double mouseY) {
    }
}
