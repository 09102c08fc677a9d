// Stand-in for JEI's IRecipeExtrasBuilder: a category adds its widgets and input handlers here.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.inputs.IJeiInputHandler;

public interface IRecipeExtrasBuilder {
    void addWidget(IRecipeWidget widget);

    void addInputHandler(IJeiInputHandler inputHandler);
}
