// Stand-in for Minecraft's ComposterBlock: only its table of compost chances, which the game's
// bootstrap fills.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ItemLike;

public final class ComposterBlock {
    public static final Map<ItemLike, Float> f_51914_ = new LinkedHashMap<>();

    private ComposterBlock() {
    }
}
