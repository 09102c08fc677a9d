// Stand-in for Minecraft's Level: the joined world, holding the recipes the client received.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;

public class Level {
    private final RecipeManager recipeManager;
    private final RegistryAccess registryAccess;

    public Level(RecipeManager recipeManager, RegistryAccess registryAccess) {
        this.recipeManager = recipeManager;
        this.registryAccess = registryAccess;
    }

    public RecipeManager m_7465_() {
        return recipeManager;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }
}
