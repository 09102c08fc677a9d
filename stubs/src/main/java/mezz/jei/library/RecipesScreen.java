// Stand-in for JEI's recipes screen: one recipe at a time, centred, with its category's title, page
// n/m, slots and widgets. A click inside an input handler's area goes to the handler as a simulated
// pass first, and as the real input only when the handler claims that pass; hovering asks the slot
// or the widgets for a tooltip.
package mezz.jei.library;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.gui.widgets.IRecipeWidget;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class RecipesScreen extends Screen {
    private static final IDrawable SLOT = new JeiHelpers().getSlotDrawable();

    private final List<Entry> entries;
    private int page;
    private RecipeLayout<?> layout;
    private int left;
    private int top;

    record Entry(IRecipeCategory<?> category, Object recipe) {
    }

    private record UserInput(boolean isSimulate, InputConstants.Key getKey) implements IJeiUserInput {
    }

    RecipesScreen(List<Entry> entries) {
        super(Component.m_237113_("Recipes"));
        this.entries = List.copyOf(entries);
    }

    @Override
    protected void m_7856_() {
        setPage(page);
    }

    /**
     * Shows page index (from 0), wrapping around as JEI's page buttons do.
     */
    public void setPage(int index) {
        // Each page holds exactly one recipe here, whereas JEI fits several recipes of a category
        // on a page and shows the categories as tabs.
        page = Math.floorMod(index, entries.size());
        layout = layoutOf(entries.get(page).category(), entries.get(page).recipe());
        IDrawable background = layout.getRecipeCategory().getBackground();
        left = (f_96543_ - background.getWidth()) / 2;
        top = (f_96544_ - background.getHeight()) / 2 + 12;
    }

    private static <T> RecipeLayout<T> layoutOf(IRecipeCategory<T> category, Object recipe) {
        return new RecipeLayout<>(category, category.getRecipeType().getRecipeClass().cast(recipe), JeiHelpers.EMPTY_FOCUS_GROUP);
    }

    /**
     * For example "Crafting Tree 1/2: Iron Pickaxe", naming the recipe's first output.
     */
    public String describe() {
        String output = layout.getSlotViews(RecipeIngredientRole.OUTPUT).stream()
                .flatMap(slot -> slot.getItemStacks())
                .findFirst()
                .map(stack -> ": " + stack.m_41786_().getString())
                .orElse("");
        return layout.getRecipeCategory().getTitle().getString() + " " + (page + 1) + "/" + entries.size() + output;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        IRecipeCategory<?> category = layout.getRecipeCategory();
        IDrawable background = category.getBackground();
        guiGraphics.m_280509_(left - 6, top - 30, left + background.getWidth() + 6, top + background.getHeight() + 6, 0xFFC6C6C6);
        guiGraphics.m_280637_(left - 6, top - 30, background.getWidth() + 12, background.getHeight() + 36, 0xFF555555);
        category.getIcon().draw(guiGraphics, left, top - 26);
        guiGraphics.m_280614_(f_96547_, category.getTitle(), left + 20, top - 22, 0xFF404040, false);
        String pageText = (page + 1) + "/" + entries.size();
        guiGraphics.m_280056_(f_96547_, pageText, left + background.getWidth() - f_96547_.m_92895_(pageText), top - 22, 0xFF404040, false);
        background.draw(guiGraphics, left, top);
        for (RecipeLayout.Slot slot : layout.slots) {
            SLOT.draw(guiGraphics, left + slot.x - 1, top + slot.y - 1);
            // Only a slot's first item stack is drawn, and it never changes; JEI cycles through a
            // slot's ingredients and draws fluids too.
            slot.getItemStacks().findFirst().ifPresent(stack -> guiGraphics.m_280480_(stack, left + slot.x, top + slot.y));
        }
        for (IRecipeWidget widget : layout.widgets) {
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(left + widget.getPosition().x(), top + widget.getPosition().y(), 0.0F);
            widget.draw(guiGraphics, mouseX - left, mouseY - top);
            guiGraphics.m_280168_().m_85849_();
        }
        List<Component> tooltip = tooltipAt(mouseX, mouseY);
        if (!tooltip.isEmpty()) {
            guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
        }
    }

    private List<Component> tooltipAt(int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        for (RecipeLayout.Slot slot : layout.slots) {
            if (new ScreenRectangle(left + slot.x, top + slot.y, 16, 16).contains(mouseX, mouseY)) {
                // A slot's tooltip here is just the first item's name; JEI shows the ingredient's
                // full tooltip.
                slot.getItemStacks().findFirst().ifPresent(stack -> lines.add(stack.m_41786_()));
                return lines;
            }
        }
        ITooltipBuilder builder = new ITooltipBuilder() {
            @Override
            public void add(Component line) {
                lines.add(line);
            }

            @Override
            public void setIngredient(ITypedIngredient<?> ingredient) {
                Object value = ingredient.getIngredient();
                lines.add(value instanceof ItemStack stack ? stack.m_41786_()
                        : value instanceof FluidStack fluid ? fluid.getDisplayName() : Component.m_237113_(String.valueOf(value)));
            }
        };
        for (IRecipeWidget widget : layout.widgets) {
            widget.getTooltip(builder, mouseX - left - widget.getPosition().x(), mouseY - top - widget.getPosition().y());
        }
        return lines;
    }

    /**
     * Only mouse presses reach the input handlers in this stub; JEI also passes key presses to
     * them.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        InputConstants.Key key = new InputConstants.Key(InputConstants.Type.MOUSE, button);
        for (IJeiInputHandler handler : layout.inputHandlers) {
            ScreenRectangle area = handler.getArea();
            if (area.contains(mouseX - left, mouseY - top)) {
                double x = mouseX - left - area.x();
                double y = mouseY - top - area.y();
                return handler.handleInput(x, y, new UserInput(true, key)) && handler.handleInput(x, y, new UserInput(false, key));
            }
        }
        return false;
    }
}
