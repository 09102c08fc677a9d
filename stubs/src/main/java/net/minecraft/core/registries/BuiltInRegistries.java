// Stand-in for Minecraft's BuiltInRegistries: the item, recipe type and fluid registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /**
     * These are filled only as the stub Items and RecipeType classes load.
     */
    public static final Registry<Item> f_257033_ = new Registry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<RecipeType<?>> f_256990_ = new Registry<>(null);
    public static final Registry<Fluid> f_257020_ = new Registry<>(ResourceLocation.withDefaultNamespace("empty"));

    private BuiltInRegistries() {
    }
}
