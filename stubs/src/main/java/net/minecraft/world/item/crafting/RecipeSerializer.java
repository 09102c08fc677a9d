// Stand-in for Minecraft's RecipeSerializer: only the shaped-crafting constant, which the mod's
// synthetic recipes hand back.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<Recipe<?>> f_44077_ = new RecipeSerializer<>() {
        @Override
        public String toString() {
            return "crafting_shaped";
        }
    };
}
