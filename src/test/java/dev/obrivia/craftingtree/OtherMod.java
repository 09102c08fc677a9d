/*
 * Registers four recipe types, two fluids and eight items in BuiltInRegistries when the class is
 * first used. It also offers recipe classes that carry other mods' data behind getter methods,
 * helpers that build stacks, ingredients and fluid stacks from ids, and a JEI plugin. Static field
 * initializers and the static block run in textual order, so the recipe types and fluids exist
 * before the items are registered. Calling any static helper triggers all of it. Each Soaking
 * recipe carries its own slot layout, which the plugin's category replays when JEI lays the recipe
 * out.
 */
package dev.obrivia.craftingtree;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;

import net.minecraft.client.main.DatapackRecipe;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * Stands for other mods' recipes, as Create and a mod with its own JEI category deliver them: their
 * items, fluids and recipe types are registered when the game starts, and the mod reads them only
 * by reflection or through JEI.
 */
public final class OtherMod {
    public static final RecipeType<?> MILLING = recipeType("create:milling");
    public static final RecipeType<?> SEQUENCED_ASSEMBLY = recipeType("create:sequenced_assembly");
    public static final RecipeType<?> SOAKING = recipeType("othermod:soaking");
    /**
     * Named like the item othermod:dust, which is then its process item.
     */
    public static final RecipeType<?> DUSTING = recipeType("othermod:dust");
    /**
     * A JEI type kept apart from SOAKING, though both use the id othermod:soaking; this one is
     * keyed by that uid and the Soaking class, and the plugin's category and catalyst are
     * registered under it.
     */
    public static final mezz.jei.api.recipe.RecipeType<Soaking> SOAKING_JEI = mezz.jei.api.recipe.RecipeType.create("othermod", "soaking", Soaking.class);
    /**
     * An ingredient type of plain strings, so a Soaking layout can fill a slot with something that
     * is neither an item stack nor a fluid stack.
     */
    public static final IIngredientType<String> ENERGY = () -> String.class;
    public static final Fluid STEAM = BuiltInRegistries.f_257020_.register(ResourceLocation.parse("othermod:steam"), new Fluid(Items.f_41852_));
    public static final Fluid SMOKE = BuiltInRegistries.f_257020_.register(ResourceLocation.parse("othermod:smoke"), new Fluid(Items.f_41852_));

    static {
        // stack and ingredient look their ids up in this same registry, so they find these eight
        // items and any others registered into it elsewhere.
        for (String id : List.of("create:millstone", "create:sequenced_gearshift", "othermod:soaking_tub", "othermod:dust", "othermod:plate", "othermod:gear", "othermod:scrap", "othermod:sponge")) {
            BuiltInRegistries.f_257033_.register(ResourceLocation.parse(id), new Item());
        }
    }

    private OtherMod() {
    }

    /**
     * Registers a new anonymous RecipeType subclass under id and returns what register returns,
     * which the four constant fields keep.
     */
    private static RecipeType<?> recipeType(String id) {
        return BuiltInRegistries.f_256990_.register(ResourceLocation.parse(id), new RecipeType<>() {
        });
    }

    /**
     * Example: stack("othermod:soaking_tub", 2) looks up the registered item, wraps it in a stack,
     * then hands 2 to m_41764_; the plugin registers that stack as its catalyst.
     */
    static ItemStack stack(String id, int count) {
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse(id)));
        stack.m_41764_(count);
        return stack;
    }

    /**
     * Resolves each id to its registered item, keeping the given order, and builds a single
     * Ingredient from the whole array through m_43929_.
     */
    static Ingredient ingredient(String... ids) {
        return Ingredient.m_43929_(List.of(ids).stream().map(id -> BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse(id))).toArray(Item[]::new));
    }

    static FluidStack fluid(String id, int amount) {
        return new FluidStack(BuiltInRegistries.f_257020_.m_7745_(ResourceLocation.parse(id)), amount);
    }

    /**
     * Component names double as getter names, so the accessors are getMatchingFluidStacks() and
     * getRequiredAmount().
     */
    public record FluidIngredient(List<FluidStack> getMatchingFluidStacks, int getRequiredAmount) {
    }

    /**
     * Create's processing recipe shape.
     */
    public static class Processing extends DatapackRecipe {
        private final List<FluidIngredient> fluids;
        private final List<FluidStack> fluidResults;
        private final List<ItemStack> rollableResults;
        private final String heat;

        /**
         * Every Processing recipe gets the MILLING type, whatever its id; items and result go to
         * DatapackRecipe, while fluids, rollable results and heat are held here for the getters
         * below.
         */
        Processing(String id, List<Ingredient> items, ItemStack result, List<FluidIngredient> fluids, List<FluidStack> fluidResults, List<ItemStack> rollableResults, String heat) {
            super(ResourceLocation.parse(id), MILLING, items, result);
            this.fluids = fluids;
            this.fluidResults = fluidResults;
            this.rollableResults = rollableResults;
            this.heat = heat;
        }

        public List<FluidIngredient> getFluidIngredients() {
            return fluids;
        }

        public List<FluidStack> getFluidResults() {
            return fluidResults;
        }

        public List<ItemStack> getRollableResultsAsItemStacks() {
            return rollableResults;
        }

        public String getRequiredHeat() {
            return heat;
        }
    }

    public record Step(Assembly getAsAssemblyRecipe) {
    }

    public record Assembly(List<Ingredient> items, List<FluidIngredient> fluids) {
        /**
         * Appends to the caller's list instead of returning one, so that list must accept
         * additions; the fluid variant adds FluidIngredient records to a list of Object.
         */
        public void addAssemblyIngredients(List<Ingredient> list) {
            list.addAll(items);
        }

        public void addAssemblyFluidIngredients(List<Object> list) {
            list.addAll(fluids);
        }
    }

    public record Output(ItemStack getStack) {
    }

    /**
     * Create's sequenced assembly shape, with its private resultPool.
     */
    public static class Sequenced extends DatapackRecipe {
        private final Ingredient base;
        private final int loops;
        private final List<Step> sequence;
        private final List<Output> resultPool;

        /**
         * Hands DatapackRecipe an empty item list and keeps the base ingredient apart, reachable
         * through getIngredient().
         */
        Sequenced(String id, Ingredient base, int loops, List<Step> sequence, ItemStack result, List<Output> resultPool) {
            super(ResourceLocation.parse(id), SEQUENCED_ASSEMBLY, List.of(), result);
            this.base = base;
            this.loops = loops;
            this.sequence = sequence;
            this.resultPool = resultPool;
        }

        public Ingredient getIngredient() {
            return base;
        }

        public int getLoops() {
            return loops;
        }

        public List<Step> getSequence() {
            return sequence;
        }
    }

    /**
     * A recipe shown by its own JEI category, which lays out the slots that it is given.
     */
    public static class Soaking extends DatapackRecipe {
        private final Consumer<IRecipeLayoutBuilder> slots;

        /**
         * The layout callback is stored per recipe and run by the plugin's category in setRecipe,
         * so each recipe decides its own slots, roles and ingredients.
         */
        Soaking(String id, ItemStack result, Consumer<IRecipeLayoutBuilder> slots) {
            super(ResourceLocation.parse(id), SOAKING, List.of(), result);
            this.slots = slots;
        }
    }

    @JeiPlugin
    public static class Plugin implements IModPlugin {
        @Override
        public ResourceLocation getPluginUid() {
            return ResourceLocation.parse("othermod:jei");
        }

        @Override
        public void registerCategories(IRecipeCategoryRegistration registration) {
            // One 120 by 40 blank drawable is both the background and the icon of the category.
            IDrawable blank = registration.getJeiHelpers().getGuiHelper().createBlankDrawable(120, 40);
            registration.addRecipeCategories(new IRecipeCategory<Soaking>() {
                @Override
                public mezz.jei.api.recipe.RecipeType<Soaking> getRecipeType() {
                    return SOAKING_JEI;
                }

                @Override
                public Component getTitle() {
                    return Component.m_237113_("Soaking");
                }

                @Override
                public IDrawable getBackground() {
                    return blank;
                }

                @Override
                public IDrawable getIcon() {
                    return blank;
                }

                @Override
                public void setRecipe(IRecipeLayoutBuilder builder, Soaking recipe, IFocusGroup focuses) {
                    // The focus group is ignored, so the layout comes out the same whatever
                    // ingredient is looked up.
                    recipe.slots.accept(builder);
                }
            });
        }

        @Override
        public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
            registration.addRecipeCatalyst(stack("othermod:soaking_tub", 2), SOAKING_JEI);
        }
    }
}
