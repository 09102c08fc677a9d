// Stand-in for the game's vanilla recipe classes (shaped, shapeless, cooking, stonecutting,
// smithing): a recipe read from a datapack, with its type, ingredients and result.
package net.minecraft.client.main;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Keeps copies of ingredients and result; the result getters return fresh copies.
 */
public class DatapackRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final RecipeType<?> type;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public DatapackRecipe(ResourceLocation id, RecipeType<?> type, List<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.type = type;
        this.ingredients = List.copyOf(ingredients);
        this.result = result.m_41777_();
    }

    /**
     * The stand-in Container holds no items, so nothing matches it.
     */
    @Override
    public boolean m_5818_(Container container, Level level) {
        return false;
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        return result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Area only; Minecraft's shaped recipes need the pattern's width and height each to fit.
        return width * height >= ingredients.size();
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return result.m_41777_();
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        NonNullList<Ingredient> list = NonNullList.m_122779_();
        list.addAll(ingredients);
        return list;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        // Same serializer for every type, unlike the vanilla classes.
        return RecipeSerializer.f_44077_;
    }

    @Override
    public RecipeType<?> m_6671_() {
        return type;
    }

    @Override
    public ItemStack m_8042_() {
        return result.m_41777_();
    }
}
