// Stand-in for JEI's IGuiHelper: makes the drawables that categories use.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.world.level.ItemLike;

public interface IGuiHelper {
    IDrawable createBlankDrawable(int width, int height);

    IDrawable createDrawableItemLike(ItemLike item);

    IDrawable getSlotDrawable();
}
