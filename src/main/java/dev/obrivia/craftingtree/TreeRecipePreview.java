/*
 * One recipe step as previewed: label, output, inputs, byproducts and a process requirement that
 * may be null. List.copyOf freezes both lists and rejects null entries.
 */
package dev.obrivia.craftingtree;

import java.util.List;

import net.minecraft.world.item.ItemStack;

record TreeRecipePreview(
        String stepLabel,
        ItemStack output,
        List<TreeIngredient> inputs,
        TreeProcessRequirement processRequirement,
        List<TreeByproduct> byproducts) {
    TreeRecipePreview {
        output = output.m_41777_();
        inputs = List.copyOf(inputs);
        byproducts = List.copyOf(byproducts);
    }
}
