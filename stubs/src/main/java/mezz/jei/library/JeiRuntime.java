// Stand-in for JEI's runtime in a joined world: the recipe store per type (hidden recipes left out
// of what is shown), the registered categories and catalysts, typed ingredients and the recipes GUI.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeCatalystLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.gui.bookmarks.BookmarkOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class JeiRuntime implements IJeiRuntime, IRecipeManager, IIngredientManager, IRecipesGui {
    private final List<IRecipeCategory<?>> categories;
    private final JeiHelpers helpers;
    private final BookmarkOverlay bookmarkOverlay;
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<ItemStack>> catalysts;
    private final Set<Object> hidden = Collections.newSetFromMap(new IdentityHashMap<>());

    JeiRuntime(List<IRecipeCategory<?>> categories, Map<RecipeType<?>, List<Object>> startupRecipes, Map<RecipeType<?>, List<ItemStack>> catalysts, JeiHelpers helpers, BookmarkOverlay bookmarkOverlay) {
        this.categories = categories;
        this.catalysts = catalysts;
        this.helpers = helpers;
        this.bookmarkOverlay = bookmarkOverlay;
        startupRecipes.forEach((type, list) -> recipes.put(type, new ArrayList<>(list)));
    }

    @Override
    public IRecipeManager getRecipeManager() {
        return this;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return helpers;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public BookmarkOverlay getBookmarkOverlay() {
        return bookmarkOverlay;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> added) {
        recipes.computeIfAbsent(recipeType, type -> new ArrayList<>()).addAll(added);
    }

    @Override
    public <T> void hideRecipes(RecipeType<T> recipeType, List<T> hiddenRecipes) {
        // This stub ignores the recipe type: hidden recipes are kept by identity and left out of
        // the shown list of every type, while JEI hides them only under the given type.
        hidden.addAll(hiddenRecipes);
    }

    /**
     * The recipes of a type that JEI shows: all added ones but the hidden.
     */
    public <T> List<T> getShownRecipes(RecipeType<T> recipeType) {
        return recipes.getOrDefault(recipeType, List.of()).stream()
                .filter(recipe -> !hidden.contains(recipe))
                .<T>map(recipe -> recipeType.getRecipeClass().cast(recipe))
                .toList();
    }

    @Override
    public Optional<RecipeType<?>> getRecipeType(ResourceLocation uid) {
        return categories.stream().<RecipeType<?>>map(IRecipeCategory::getRecipeType).filter(type -> type.getUid().equals(uid)).findFirst();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> IRecipeCategory<T> getRecipeCategory(RecipeType<T> recipeType) {
        return (IRecipeCategory<T>) categories.stream().filter(category -> category.getRecipeType().equals(recipeType)).findFirst().orElse(null);
    }

    @Override
    public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> category, T recipe, IFocusGroup focusGroup) {
        // This stub always gives a layout, built at once by the category's setRecipe; JEI gives
        // empty when building the layout fails.
        return Optional.of(new RecipeLayout<>(category, recipe, focusGroup));
    }

    /**
     * The stacks that plugins registered for the type, in registration order; none hides here, so
     * includeHidden changes nothing.
     */
    @Override
    public IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType) {
        return new IRecipeCatalystLookup() {
            @Override
            public IRecipeCatalystLookup includeHidden() {
                return this;
            }

            @Override
            public Stream<ItemStack> getItemStack() {
                return catalysts.getOrDefault(recipeType, List.of()).stream();
            }
        };
    }

    @Override
    public <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> type, V ingredient) {
        boolean empty = ingredient == null
                || ingredient instanceof ItemStack stack && stack.m_41619_()
                || ingredient instanceof FluidStack fluid && fluid.isEmpty();
        return empty ? Optional.empty() : Optional.of(new JeiHelpers.TypedIngredient<>(type, ingredient));
    }

    /**
     * Opens the recipes of every category that have a slot of the focus's role holding the same
     * item with the same tag. Nothing opens when none has.
     */
    @Override
    public void show(List<? extends IFocus<?>> focuses) {
        List<RecipesScreen.Entry> entries = new ArrayList<>();
        for (IRecipeCategory<?> category : categories) {
            addMatching(entries, category, focuses);
        }
        open(entries);
    }

    @Override
    public <T> void showRecipes(IRecipeCategory<T> category, List<T> shown, List<? extends IFocus<?>> focuses) {
        // This stub ignores the focuses, so the layouts are built with an empty focus group; JEI
        // passes the focuses on to the layouts it shows.
        open(shown.stream().map(recipe -> new RecipesScreen.Entry(category, recipe)).toList());
    }

    private <T> void addMatching(List<RecipesScreen.Entry> entries, IRecipeCategory<T> category, List<? extends IFocus<?>> focuses) {
        for (T recipe : getShownRecipes(category.getRecipeType())) {
            RecipeLayout<T> layout = new RecipeLayout<>(category, recipe, JeiHelpers.EMPTY_FOCUS_GROUP);
            // In this stub only ItemStack focuses can match, so a fluid or other focus rules every
            // recipe out; JEI looks up recipes for any ingredient type.
            boolean matches = focuses.stream().allMatch(focus -> layout.slots.stream()
                    .filter(slot -> slot.role == focus.getRole())
                    .flatMap(slot -> slot.getItemStacks())
                    .anyMatch(stack -> focus.getTypedValue().getIngredient() instanceof ItemStack wanted && ItemStack.m_150942_(stack, wanted)));
            if (matches) {
                entries.add(new RecipesScreen.Entry(category, recipe));
            }
        }
    }

    private void open(List<RecipesScreen.Entry> entries) {
        if (!entries.isEmpty()) {
            Minecraft.m_91087_().m_91152_(new RecipesScreen(entries));
        }
    }
}
