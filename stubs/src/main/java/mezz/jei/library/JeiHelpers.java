// Stand-in for JEI's helpers: plain drawables (blank, an item, an 18x18 slot) and foci.
package mezz.jei.library;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

final class JeiHelpers implements IJeiHelpers, IGuiHelper, IFocusFactory {
    static final IFocusGroup EMPTY_FOCUS_GROUP = new IFocusGroup() {
    };

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    @Override
    public IDrawable createBlankDrawable(int width, int height) {
        return drawable(width, height, (graphics, x, y) -> {
        });
    }

    @Override
    public IDrawable createDrawableItemLike(ItemLike item) {
        ItemStack stack = new ItemStack(item);
        return drawable(16, 16, (graphics, x, y) -> graphics.m_280480_(stack, x, y));
    }

    @Override
    public IDrawable getSlotDrawable() {
        // This stub paints a flat grey square with a dark outline, while JEI draws its slot
        // texture.
        return drawable(18, 18, (graphics, x, y) -> {
            graphics.m_280509_(x, y, x + 18, y + 18, 0xFF8B8B8B);
            graphics.m_280637_(x, y, 18, 18, 0xFF373737);
        });
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
        ITypedIngredient<V> value = new TypedIngredient<>(type, ingredient);
        return new IFocus<>() {
            @Override
            public ITypedIngredient<V> getTypedValue() {
                return value;
            }

            @Override
            public RecipeIngredientRole getRole() {
                return role;
            }
        };
    }

    @Override
    public IFocusGroup getEmptyFocusGroup() {
        return EMPTY_FOCUS_GROUP;
    }

    private interface Painter {
        void paint(GuiGraphics graphics, int x, int y);
    }

    private static IDrawable drawable(int width, int height, Painter painter) {
        return new IDrawable() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
                painter.paint(guiGraphics, xOffset, yOffset);
            }
        };
    }

    record TypedIngredient<T>(IIngredientType<T> getType, T getIngredient) implements ITypedIngredient<T> {
    }
}
