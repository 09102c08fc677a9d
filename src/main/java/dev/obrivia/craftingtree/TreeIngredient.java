/*
 * One preview input with its per-craft count, alternatives flag and option indices; the stack goes
 * through TreeStacks.copyOne.
 */
package dev.obrivia.craftingtree;

import net.minecraft.world.item.ItemStack;

record TreeIngredient(ItemStack stack, int countPerCraft, boolean hasAlternatives, int optionCount, int selectedOption) {
    TreeIngredient {
        stack = TreeStacks.copyOne(stack);
    }
}
