/*
 * Item and label pair whose stack the widget draws as its header badge.
 */
package dev.obrivia.craftingtree;

import net.minecraft.world.item.ItemStack;

record TreeProcessRequirement(ItemStack stack, String label) {
    TreeProcessRequirement {
        stack = TreeStacks.copyOne(stack);
    }
}
