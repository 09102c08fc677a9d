// Stand-in for JEI's start-up: given the plugins the game found, runs their category, recipe and
// catalyst registration once, then makes a fresh runtime for each joined world and withdraws it on
// leaving.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.gui.bookmarks.BookmarkOverlay;

import net.minecraft.world.item.ItemStack;

public final class JeiStarter {
    private final List<IModPlugin> plugins;
    private final JeiHelpers helpers = new JeiHelpers();
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();
    private final Map<RecipeType<?>, List<Object>> startupRecipes = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    private final BookmarkOverlay bookmarkOverlay = new BookmarkOverlay();
    private JeiRuntime runtime;

    public JeiStarter(List<IModPlugin> plugins) {
        this.plugins = List.copyOf(plugins);
        IRecipeCategoryRegistration categoryRegistration = new IRecipeCategoryRegistration() {
            @Override
            public IJeiHelpers getJeiHelpers() {
                return helpers;
            }

            @Override
            public void addRecipeCategories(IRecipeCategory<?>... added) {
                categories.addAll(List.of(added));
            }
        };
        IRecipeRegistration recipeRegistration = new IRecipeRegistration() {
            @Override
            public <T> void addRecipes(RecipeType<T> recipeType, List<T> recipes) {
                startupRecipes.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(recipes);
            }
        };
        IRecipeCatalystRegistration catalystRegistration = (catalyst, recipeTypes) -> {
            for (RecipeType<?> recipeType : recipeTypes) {
                catalysts.computeIfAbsent(recipeType, type -> new ArrayList<>()).add(catalyst.m_41777_());
            }
        };
        // Registration runs once, when the starter is built, and only for categories, recipes and
        // catalysts; JEI runs its plugins' registration again each time it starts in a world and
        // also calls their other register methods.
        this.plugins.forEach(plugin -> plugin.registerCategories(categoryRegistration));
        this.plugins.forEach(plugin -> plugin.registerRecipes(recipeRegistration));
        this.plugins.forEach(plugin -> plugin.registerRecipeCatalysts(catalystRegistration));
    }

    public void startRuntime() {
        runtime = new JeiRuntime(List.copyOf(categories), startupRecipes, catalysts, helpers, bookmarkOverlay);
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(runtime));
    }

    public void stopRuntime() {
        if (runtime != null) {
            plugins.forEach(IModPlugin::onRuntimeUnavailable);
            runtime = null;
        }
    }

    /**
     * Null while no world is joined.
     */
    public JeiRuntime getRuntime() {
        return runtime;
    }

    public BookmarkOverlay getBookmarkOverlay() {
        return bookmarkOverlay;
    }
}
