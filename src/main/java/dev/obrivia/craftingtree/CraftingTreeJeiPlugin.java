/*
 * Connects the mod to JEI's plugin stages through CraftingTreeJeiState. The category is built and
 * stored during category registration, and the current recipe list is registered and then marked
 * as published. The JEI runtime is stored when it becomes available and cleared when it goes away.
 */
package dev.obrivia.craftingtree;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class CraftingTreeJeiPlugin implements IModPlugin {
    private static final ResourceLocation PLUGIN_UID = ResourceLocation.fromNamespaceAndPath(CraftingTreeMod.MOD_ID, "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        CraftingTreeCategory category = new CraftingTreeCategory(registration.getJeiHelpers().getGuiHelper());
        CraftingTreeJeiState.setCategory(category);
        registration.addRecipeCategories(category);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // The list is read once, so the recipes registered and the recipes marked as published are
        // the same instance.
        List<CraftingTreeRecipe> recipes = CraftingTreeJeiState.getRecipes();
        registration.addRecipes(CraftingTreeJeiState.RECIPE_TYPE, recipes);
        CraftingTreeJeiState.markStartupPublished(recipes);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // setRuntime runs first, so the runtime is already stored by the time
        // refreshFromCurrentLevel runs.
        CraftingTreeJeiState.setRuntime(jeiRuntime);
        CraftingTreeJeiState.refreshFromCurrentLevel();
    }

    @Override
    public void onRuntimeUnavailable() {
        CraftingTreeJeiState.clearRuntime();
    }
}
