// Stand-in for JEI's recipe layout: runs a category's setRecipe and createRecipeExtras and holds the
// slots, widgets and input handlers they add.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.IRecipeWidget;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.world.item.ItemStack;

final class RecipeLayout<R> implements IRecipeLayoutDrawable<R>, IRecipeLayoutBuilder, IRecipeExtrasBuilder, IRecipeSlotsView {
    final List<Slot> slots = new ArrayList<>();
    final List<IRecipeWidget> widgets = new ArrayList<>();
    final List<IJeiInputHandler> inputHandlers = new ArrayList<>();
    private final IRecipeCategory<R> category;
    private final R recipe;

    RecipeLayout(IRecipeCategory<R> category, R recipe, IFocusGroup focuses) {
        this.category = category;
        this.recipe = recipe;
        // An exception from setRecipe or createRecipeExtras escapes this constructor in this stub,
        // whereas JEI catches it, logs it and leaves that recipe without a layout.
        category.setRecipe(this, recipe, focuses);
        category.createRecipeExtras(this, recipe, focuses);
    }

    @Override
    public IRecipeSlotsView getRecipeSlotsView() {
        return this;
    }

    @Override
    public IRecipeCategory<R> getRecipeCategory() {
        return category;
    }

    @Override
    public R getRecipe() {
        return recipe;
    }

    @Override
    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        Slot slot = new Slot(role, x, y);
        slots.add(slot);
        return slot;
    }

    @Override
    public void addWidget(IRecipeWidget widget) {
        widgets.add(widget);
    }

    @Override
    public void addInputHandler(IJeiInputHandler inputHandler) {
        inputHandlers.add(inputHandler);
    }

    @Override
    public List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        return slots.stream().filter(slot -> slot.role == role).map(IRecipeSlotView.class::cast).toList();
    }

    static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        final RecipeIngredientRole role;
        final int x;
        final int y;
        private final List<ITypedIngredient<?>> ingredients = new ArrayList<>();

        private Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override
        public <T> IRecipeSlotBuilder addIngredient(IIngredientType<T> type, T ingredient) {
            // Every added ingredient is kept as given; unlike JEI, a slot here never narrows its
            // shown ingredients to the focus.
            ingredients.add(new JeiHelpers.TypedIngredient<>(type, ingredient));
            return this;
        }

        @Override
        public boolean isEmpty() {
            return ingredients.isEmpty();
        }

        @Override
        public Stream<ItemStack> getItemStacks() {
            return getIngredients(VanillaTypes.ITEM_STACK);
        }

        @Override
        public <T> Stream<T> getIngredients(IIngredientType<T> type) {
            return ingredients.stream().filter(ingredient -> ingredient.getType() == type).<T>map(ingredient -> type.getIngredientClass().cast(ingredient.getIngredient()));
        }
    }
}
