// Stand-in for JEI's IRecipeManager: the recipes JEI shows, per type, and their categories.
package mezz.jei.api.recipe;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.resources.ResourceLocation;

/**
 * JEI's real manager also offers lookups such as createRecipeLookup, which this stub lacks.
 */
public interface IRecipeManager {
    <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes);

    <T> void hideRecipes(RecipeType<T> recipeType, List<T> recipes);

    Optional<RecipeType<?>> getRecipeType(ResourceLocation uid);

    <T> IRecipeCategory<T> getRecipeCategory(RecipeType<T> recipeType);

    <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> category, T recipe, IFocusGroup focusGroup);

    IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType);
}
