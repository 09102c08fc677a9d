/*
 * An item paired with totalNeeded, with the stack passed through TreeStacks.copyOne.
 */
package dev.obrivia.craftingtree;

import net.minecraft.world.item.ItemStack;

record TreeResourceTotal(ItemStack stack, int totalNeeded) {
    TreeResourceTotal {
        stack = TreeStacks.copyOne(stack);
    }
}
