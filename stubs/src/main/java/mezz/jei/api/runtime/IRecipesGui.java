// Stand-in for JEI's IRecipesGui: opens JEI's recipes screen.
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipesGui {
    void show(List<? extends IFocus<?>> focuses);

    <T> void showRecipes(IRecipeCategory<T> category, List<T> recipes, List<? extends IFocus<?>> focuses);
}
