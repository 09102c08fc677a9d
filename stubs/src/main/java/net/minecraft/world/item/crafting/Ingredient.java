// Stand-in for Minecraft's Ingredient: the items any one of which fills a recipe slot.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient {
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient m_43929_(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).filter(stack -> !stack.m_41619_()).toArray(ItemStack[]::new));
    }

    public ItemStack[] m_43908_() {
        // This returns fresh copies on each call, whereas the game's getItems hands back its own
        // cached array.
        return Arrays.stream(items).map(ItemStack::m_41777_).toArray(ItemStack[]::new);
    }

    public boolean m_43947_() {
        return items.length == 0;
    }
}
