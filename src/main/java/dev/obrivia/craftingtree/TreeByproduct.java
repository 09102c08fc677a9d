/*
 * Pairs a stack, passed through m_41777_, with a usedInTree flag.
 */
package dev.obrivia.craftingtree;

import net.minecraft.world.item.ItemStack;

record TreeByproduct(ItemStack stack, boolean usedInTree) {
    TreeByproduct {
        stack = stack.m_41777_();
    }
}
