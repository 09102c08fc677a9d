// Stand-in for Minecraft's Items: the vanilla items that the mod names, each registered under
// minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /**
     * This stub registers only these eight of the game's items, each a bare Item.
     */
    public static final Item f_41852_ = register("air");
    public static final Item f_42446_ = register("bucket");
    public static final Item f_42726_ = register("composter");
    public static final Item f_42499_ = register("bone_meal");
    public static final Item f_42594_ = register("cobblestone");
    public static final Item f_42398_ = register("stick");
    public static final Item f_42410_ = register("apple");
    public static final Item f_42750_ = register("crafting_table");

    private Items() {
    }

    private static Item register(String name) {
        return BuiltInRegistries.f_257033_.register(ResourceLocation.withDefaultNamespace(name), new Item());
    }
}
