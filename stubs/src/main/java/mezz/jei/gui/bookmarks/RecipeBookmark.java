// Stand-in for JEI's internal RecipeBookmark: a bookmarked recipe, equal to another when category
// and registry name match.
package mezz.jei.gui.bookmarks;

import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.resources.ResourceLocation;

public final class RecipeBookmark implements IBookmark {
    private final IRecipeCategory<?> category;
    private final ResourceLocation registryName;

    private RecipeBookmark(IRecipeCategory<?> category, ResourceLocation registryName) {
        this.category = category;
        this.registryName = registryName;
    }

    /**
     * Empty when the category gives the recipe no registry name.
     */
    public static Optional<RecipeBookmark> create(IRecipeLayoutDrawable<?> layout, IIngredientManager ingredientManager) {
        // This stub ignores the ingredient manager, so only the registry name decides; JEI also
        // uses it to get an output ingredient the bookmark shows.
        return createFor(layout);
    }

    private static <R> Optional<RecipeBookmark> createFor(IRecipeLayoutDrawable<R> layout) {
        ResourceLocation name = layout.getRecipeCategory().getRegistryName(layout.getRecipe());
        return name == null ? Optional.empty() : Optional.of(new RecipeBookmark(layout.getRecipeCategory(), name));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecipeBookmark bookmark
                && bookmark.category.getRecipeType().equals(category.getRecipeType())
                && bookmark.registryName.equals(registryName);
    }

    @Override
    public int hashCode() {
        return registryName.hashCode();
    }

    @Override
    public String toString() {
        return category.getTitle().getString() + " " + registryName;
    }
}
