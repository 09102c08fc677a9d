// Stand-in for JEI's IRecipeSlotBuilder: fills one slot with ingredients of any type.
package mezz.jei.api.gui.builder;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotBuilder {
    <T> IRecipeSlotBuilder addIngredient(IIngredientType<T> type, T ingredient);

    default IRecipeSlotBuilder addItemStack(ItemStack stack) {
        return addIngredient(VanillaTypes.ITEM_STACK, stack);
    }
}
