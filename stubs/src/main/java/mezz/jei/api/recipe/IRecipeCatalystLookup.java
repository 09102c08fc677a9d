// Stand-in for JEI's IRecipeCatalystLookup: the items that craft a recipe type (its machines).
package mezz.jei.api.recipe;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystLookup {
    IRecipeCatalystLookup includeHidden();

    Stream<ItemStack> getItemStack();
}
