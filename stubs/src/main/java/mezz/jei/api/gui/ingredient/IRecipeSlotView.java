// Stand-in for JEI's IRecipeSlotView: the ingredients of one slot.
package mezz.jei.api.gui.ingredient;

import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    boolean isEmpty();

    Stream<ItemStack> getItemStacks();

    <T> Stream<T> getIngredients(IIngredientType<T> type);
}
