/*
 * Shared helper that runs each stack stored by the tree records through m_41777_ and then
 * m_41764_(1).
 */
package dev.obrivia.craftingtree;

import net.minecraft.world.item.ItemStack;

final class TreeStacks {
    private TreeStacks() {
    }

    static ItemStack copyOne(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        return copy;
    }
}
