// Stand-in for JEI's ITooltipBuilder: collects the lines of a tooltip.
package mezz.jei.api.gui.builder;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.network.chat.Component;

public interface ITooltipBuilder {
    void add(Component line);

    void setIngredient(ITypedIngredient<?> ingredient);
}
