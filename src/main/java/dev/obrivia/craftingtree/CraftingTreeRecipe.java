/*
 * A JEI recipe for one crafting tree view, identified by id. The compact constructor passes output
 * through m_41777_ and freezes the options with Map.copyOf, which rejects null keys or values.
 */
package dev.obrivia.craftingtree;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record CraftingTreeRecipe(
        ResourceLocation id,
        ResourceLocation sourceRecipeId,
        ItemStack output,
        String rootStepLabel,
        Map<String, Integer> selectedOptions) {
    public CraftingTreeRecipe {
        output = output.m_41777_();
        selectedOptions = Map.copyOf(selectedOptions);
    }
}
