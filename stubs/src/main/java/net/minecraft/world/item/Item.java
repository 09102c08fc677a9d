// Stand-in for Minecraft's Item: its display name comes from its registry id ("oak_planks" shows
// "Oak Planks").
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    @Override
    public Item m_5456_() {
        return this;
    }

    public Component getName() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return Component.m_237113_(id == null ? "Unregistered Item" : displayName(id));
    }

    /**
     * The id's path in title case, as the game's English names read: "iron_ingot" gives "Iron Ingot".
     */
    public static String displayName(ResourceLocation id) {
        StringBuilder name = new StringBuilder();
        for (String word : id.m_135815_().substring(id.m_135815_().lastIndexOf('/') + 1).split("_")) {
            if (!word.isEmpty()) {
                name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.toString();
    }
}
