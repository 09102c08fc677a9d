// Stand-in for Minecraft's RecipeManager: the recipes that the client received from the server.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;

public final class RecipeManager {
    private final List<Recipe<?>> recipes;

    public RecipeManager(Collection<? extends Recipe<?>> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    public Collection<Recipe<?>> m_44051_() {
        return recipes;
    }
}
