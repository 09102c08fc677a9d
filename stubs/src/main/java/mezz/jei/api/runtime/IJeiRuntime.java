// Stand-in for JEI's IJeiRuntime: what JEI hands plugins once it runs in a world.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IJeiHelpers getJeiHelpers();

    IRecipesGui getRecipesGui();

    IBookmarkOverlay getBookmarkOverlay();

    IIngredientManager getIngredientManager();
}
