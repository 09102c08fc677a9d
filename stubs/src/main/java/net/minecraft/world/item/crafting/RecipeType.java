// Stand-in for Minecraft's RecipeType: the vanilla types, each registered under minecraft:<name>.
package net.minecraft.world.item.crafting;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * These are typed over Recipe<?> here, whereas the game types each by its recipe class, such
     * as CraftingRecipe.
     */
    RecipeType<Recipe<?>> f_44107_ = register("crafting");
    RecipeType<Recipe<?>> f_44112_ = register("stonecutting");
    RecipeType<Recipe<?>> f_44113_ = register("smithing");
    RecipeType<Recipe<?>> f_44108_ = register("smelting");
    RecipeType<Recipe<?>> f_44109_ = register("blasting");
    RecipeType<Recipe<?>> f_44110_ = register("smoking");
    RecipeType<Recipe<?>> f_44111_ = register("campfire_cooking");

    private static RecipeType<Recipe<?>> register(String name) {
        return BuiltInRegistries.f_256990_.register(ResourceLocation.withDefaultNamespace(name), new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        });
    }
}
