/*
 * Defines the JEI category that shows one crafting tree per recipe. JEI lays out only the tree's
 * output as a real slot, and the rest (preview, buttons and tooltips) comes from a
 * CraftingTreeWidget. The category shares its recipe type with CraftingTreeJeiState, so recipes
 * registered under that type are drawn here.
 */
package dev.obrivia.craftingtree;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

public final class CraftingTreeCategory implements IRecipeCategory<CraftingTreeRecipe> {
    private final IDrawable background;
    private final IDrawable icon;
    private final IDrawable slotDrawable;

    public CraftingTreeCategory(IGuiHelper guiHelper) {
        // The blank 170 by 176 area holds the output slot at (8, 6) above the widget. The widget
        // spans x 8 to 162 and y 28 to 168, so it fits inside.
        background = guiHelper.createBlankDrawable(170, 176);
        icon = guiHelper.createDrawableItemLike(Items.f_42750_);
        slotDrawable = guiHelper.getSlotDrawable();
    }

    @Override
    public RecipeType<CraftingTreeRecipe> getRecipeType() {
        return CraftingTreeJeiState.RECIPE_TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.m_237113_("Crafting Tree");
    }

    @Override
    public IDrawable getBackground() {
        return background;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, CraftingTreeRecipe recipe, IFocusGroup focuses) {
        // Only the output is a JEI slot; the widget paints the inputs itself.
        builder.addSlot(RecipeIngredientRole.OUTPUT, 8, 6)
                .addItemStack(recipe.output());
    }

    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder, CraftingTreeRecipe recipe, IFocusGroup focuses) {
        CraftingTreeWidget widget = new CraftingTreeWidget(8, 28, 154, 140, recipe, slotDrawable);
        builder.addWidget(widget);
        // Adding the widget as an input handler as well as a widget is what routes clicks to its
        // handleInput.
        builder.addInputHandler(widget);
    }

    @Override
    public ResourceLocation getRegistryName(CraftingTreeRecipe recipe) {
        return recipe.id();
    }
}
