/*
 * Immutable node of a resolved tree. It holds the display stack, the amount needed, the chosen
 * recipe and ingredient options, an optional recipe preview and its children. List.copyOf freezes
 * the children and rejects null entries.
 */
package dev.obrivia.craftingtree;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

record TreeNode(
        String nodeKey,
        boolean root,
        int depth,
        ItemStack stack,
        int totalNeeded,
        String stepLabel,
        boolean hasAlternatives,
        int ingredientOptionCount,
        int selectedIngredientOption,
        boolean cycleCut,
        boolean canOpenTree,
        int recipeOptionCount,
        int selectedRecipeOption,
        ResourceLocation recipeId,
        TreeRecipePreview recipePreview,
        boolean hasUnusedByproducts,
        List<TreeNode> children) {
    TreeNode {
        stack = TreeStacks.copyOne(stack);
        children = List.copyOf(children);
    }

    /**
     * Swapping needs at least two options; a count of 0 or 1 disables it.
     */
    boolean canSwapRecipeOptions() {
        return recipeOptionCount > 1;
    }

    boolean canSwapIngredientOptions() {
        return ingredientOptionCount > 1;
    }

    /**
     * A null preview means this node has none to show.
     */
    boolean hasRecipePreview() {
        return recipePreview != null;
    }
}
