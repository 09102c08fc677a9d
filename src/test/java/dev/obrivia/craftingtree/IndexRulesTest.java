/*
 * Checks how the received recipes become the trees that CraftingTreeJeiState lists: which recipes
 * are dropped, how trees are ordered, the synthetic composting and Create preset sources, recipes
 * read from other mods by reflection or from their JEI layouts, how a tree's ingredients look up
 * trees of their own, and how broken saved-view files are handled. Each test first calls
 * Game.join, which writes a fresh datapack and joins a world with it, then reads getRecipes or
 * getRootPreview. The private helpers preview and inputs turn a tree id into its root preview and
 * that preview into "name count" strings, which keeps the assertions short.
 */
package dev.obrivia.craftingtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.forge.ForgeTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.DatapackRecipe;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.client.event.RecipesUpdatedEvent;

/**
 * The rules that turn the received recipes into trees.
 */
class IndexRulesTest {
    @Test
    void skipsMinecraftSpecialRecipesAndRecipesWithoutOutputOrInputs() {
        // The datapack adds a shapeless stick with no ingredients and a recipe whose result is
        // air; two special recipes share one body and differ only in namespace.
        Game.join(Map.of("no_inputs", Game.shapeless("stick", 1), "no_output", Game.shapeless("air", 1, "stick")),
                special("minecraft:special_sticks"), special("othermod:special_sticks"));
        // Synthetic source trees are added even with an empty datapack, so ids containing
        // /craftingtree/source/ are filtered out; what remains is the othermod special recipe,
        // with an id built as craftingtree:tree/ plus the recipe's namespace and path.
        assertEquals(List.of("craftingtree:tree/othermod/special_sticks"), CraftingTreeJeiState.getRecipes().stream()
                .map(tree -> tree.id().toString()).filter(id -> !id.contains("/craftingtree/source/")).toList());
    }

    /**
     * Builds a crafting-type recipe from one othermod:plate to one stick and overrides m_5598_ to
     * return true, so the expected list shows the minecraft-namespaced copy dropped and the
     * othermod copy kept.
     */
    private static DatapackRecipe special(String id) {
        return new DatapackRecipe(ResourceLocation.parse(id), RecipeType.f_44107_, List.of(OtherMod.ingredient("othermod:plate")), OtherMod.stack("minecraft:stick", 1)) {
            @Override
            public boolean m_5598_() {
                return true;
            }
        };
    }

    @Test
    void treesOrderByRecipeTypeRank() {
        Map<String, String> recipes = new HashMap<>();
        // Gives each cooking type the same bone-to-bone-meal recipe, keyed by the type name, so
        // that only the type separates these trees.
        for (String type : List.of("smelting", "blasting", "smoking", "campfire_cooking")) {
            recipes.put(type, Game.cooking(type, "bone", "bone_meal"));
        }
        recipes.put("crafting", Game.shapeless("bone_meal", 3, "bone"));
        recipes.put("stonecutting", "{\"type\":\"minecraft:stonecutting\",\"ingredient\":{\"item\":\"bone\"},\"result\":\"bone_meal\",\"count\":2}");
        recipes.put("smithing", "{\"type\":\"minecraft:smithing_transform\",\"template\":{\"item\":\"bone\"},\"base\":{\"item\":\"bone\"},\"addition\":{\"item\":\"bone\"},\"result\":\"bone_meal\"}");
        // The milling recipe comes from the other mod as an object rather than as JSON, with no
        // fluids, no extra outputs and a null heat.
        Game.join(recipes, new OtherMod.Processing("create:milling/bone_meal", List.of(OtherMod.ingredient("othermod:scrap")), OtherMod.stack("minecraft:bone_meal", 1), List.of(), List.of(), List.of(), null));
        // The regex cuts each label at " (", so the five "Composting (n%)" trees collapse into one
        // "Composting" entry under distinct; the expected list gives the rank: vanilla crafting
        // types first, then cooking, then composting, then the other mod's milling.
        assertEquals(List.of("Crafting", "Stonecutting", "Smithing", "Smelting", "Blasting", "Smoking", "Campfire Cooking", "Composting", "Milling"),
                CraftingTreeJeiState.getRecipes().stream().map(tree -> tree.rootStepLabel().replaceAll(" \\(.*", "")).distinct().toList());
    }

    @Test
    void compostingNeedsSevenLayersOnAverage() {
        Game.join(Map.of());
        // With an empty datapack the list holds exactly these five composting trees. Each count is
        // 7 divided by the chance, rounded up: 7 / 0.85 ≈ 8.24 gives 9, and 7 / 0.3 ≈ 23.3 gives
        // 24.
        assertEquals(List.of("Composting (100%) 7", "Composting (85%) 9", "Composting (65%) 11", "Composting (50%) 14", "Composting (30%) 24"),
                CraftingTreeJeiState.getRecipes().stream().map(tree -> tree.rootStepLabel() + " "
                        + CraftingTreeJeiState.getRootPreview(tree).orElseThrow().inputs().get(0).countPerCraft()).toList());
        assertEquals("Composter", CraftingTreeJeiState.getRootPreview(CraftingTreeJeiState.getRecipes().get(0)).orElseThrow().processRequirement().label());
    }

    @Test
    void createPresetsNeedTheirMachines() {
        // One recipe uses oak, birch and crimson logs or stems, a stripped log, a sapling and a
        // fungus as inputs, so that any log families exist; with no Create machine recipe yet, no
        // preset appears.
        Map<String, String> recipes = new HashMap<>(Map.of("logs", Game.shapeless("oak_planks", 4, "oak_log|birch_log|crimson_stem|stripped_oak_log|oak_sapling|crimson_fungus")));
        Game.join(recipes);
        assertEquals(List.of(), presets());
        // A recipe producing the mechanical drill brings in the cobblestone generator preset and
        // nothing else.
        recipes.put("drill", Game.shapeless("create:mechanical_drill", 1, "stick"));
        Game.join(recipes);
        assertEquals(List.of("cobblestone_generator"), presets());
        // The saw recipe replaces the drill under the same key, so the generator goes and
        // tree-farm presets appear as tree_farm/<namespace>/<log>/<output> for the oak, birch and
        // crimson families; stripped_oak_log names no family.
        recipes.put("drill", Game.shapeless("create:mechanical_saw", 1, "stick"));
        Game.join(recipes);
        assertEquals(List.of("tree_farm/minecraft/birch_log/birch_log", "tree_farm/minecraft/birch_log/stick", "tree_farm/minecraft/crimson_stem/crimson_fungus",
                "tree_farm/minecraft/crimson_stem/crimson_stem", "tree_farm/minecraft/crimson_stem/stick", "tree_farm/minecraft/oak_log/apple",
                "tree_farm/minecraft/oak_log/oak_log", "tree_farm/minecraft/oak_log/oak_sapling", "tree_farm/minecraft/oak_log/stick"), presets());
    }

    private static List<String> presets() {
        // Strips the synthetic-source prefix and sorts the rest, so the assertions do not depend
        // on the order of the index.
        String prefix = "craftingtree:tree/craftingtree/source/create/";
        return CraftingTreeJeiState.getRecipes().stream().map(tree -> tree.id().toString()).filter(id -> id.startsWith(prefix))
                .map(id -> id.substring(prefix.length())).sorted().toList();
    }

    @Test
    void processingRecipesAreReadByReflection() {
        // "dust" takes scrap, 1500 mB of water and 250 mB of steam, gives lava as a fluid output,
        // and has heat VERY_HOT. "gear" has no fluids and three extra item outputs, the first of
        // which repeats the main output.
        Game.join(Map.of(),
                new OtherMod.Processing("create:milling/dust", List.of(OtherMod.ingredient("othermod:scrap")), OtherMod.stack("othermod:dust", 2),
                        List.of(new OtherMod.FluidIngredient(List.of(OtherMod.fluid("minecraft:water", 1)), 1500), new OtherMod.FluidIngredient(List.of(OtherMod.fluid("othermod:steam", 5)), 250)),
                        List.of(OtherMod.fluid("minecraft:lava", 1000)), List.of(), "VERY_HOT"),
                new OtherMod.Processing("create:milling/gear", List.of(OtherMod.ingredient("othermod:scrap")), OtherMod.stack("othermod:gear", 1),
                        List.of(), List.of(), List.of(OtherMod.stack("othermod:gear", 1), OtherMod.stack("othermod:plate", 1), ItemStack.f_41583_), "NONE"));
        TreeRecipePreview dust = preview("create", "milling/dust");
        // Fluid inputs appear to count in whole buckets, rounded up: 1500 mB of water gives 2 and
        // 250 mB of steam gives 1.
        assertEquals(List.of("Scrap 1", "Water 2", "Steam 1"), inputs(dust));
        // The water input is shown as the water bucket item, while the steam input shows as a
        // plain bucket.
        assertEquals(List.of("minecraft:water_bucket", "minecraft:bucket"), dust.inputs().subList(1, 3).stream().map(input -> BuiltInRegistries.f_257033_.m_7981_(input.stack().m_41720_()).toString()).toList());
        // The lava fluid output becomes the first byproduct, VERY_HOT appears in the process label
        // as "(Very Hot)", and the output count of 2 is kept.
        assertEquals(List.of("Lava", "Millstone (Very Hot)", 2), List.of(dust.byproducts().get(0).stack().m_41786_().getString(), dust.processRequirement().label(), dust.output().m_41613_()));
        TreeRecipePreview gear = preview("create", "milling/gear");
        // Of gear's three extra outputs, only the plate counts as a byproduct: the repeated gear
        // and the third stack do not, and heat "NONE" leaves the label as plain "Millstone".
        assertEquals(List.of("Plate", "Millstone"), List.of(gear.byproducts().get(0).stack().m_41786_().getString(), gear.processRequirement().label()));
        assertEquals(1, gear.byproducts().size());
    }

    @Test
    void sequencedAssemblyIsReadByReflection() {
        // Starts from a plate and loops 3 times through three steps: gear plus 500 mB of water, a
        // step with no assembly part, and gear again. The outputs list sponge and then scrap.
        Game.join(Map.of(), new OtherMod.Sequenced("create:sequenced_assembly/sponge", OtherMod.ingredient("othermod:plate"), 3,
                List.of(new OtherMod.Step(new OtherMod.Assembly(List.of(OtherMod.ingredient("othermod:gear")), List.of(new OtherMod.FluidIngredient(List.of(OtherMod.fluid("minecraft:water", 1)), 500)))),
                        new OtherMod.Step(null), new OtherMod.Step(new OtherMod.Assembly(List.of(OtherMod.ingredient("othermod:gear")), List.of()))),
                OtherMod.stack("othermod:sponge", 1), List.of(new OtherMod.Output(OtherMod.stack("othermod:sponge", 1)), new OtherMod.Output(OtherMod.stack("othermod:scrap", 1)))));
        TreeRecipePreview sponge = preview("create", "sequenced_assembly/sponge");
        // Gear 6 is two gear-taking steps times three loops; the step with a null part adds
        // nothing.
        assertEquals(List.of("Plate 1", "Gear 6", "Water 1"), inputs(sponge));
        // Scrap, the output other than the result, is the byproduct.
        assertEquals(List.of("Scrap", "Sequenced Gearshift", "Sequenced Assembly"),
                List.of(sponge.byproducts().get(0).stack().m_41786_().getString(), sponge.processRequirement().label(), sponge.stepLabel()));
    }

    @Test
    void otherCategoriesAreReadFromTheirJeiLayouts() {
        // Each Soaking recipe describes itself only through the slots its builder lambda lays out;
        // the dusting recipe is a plain datapack recipe of the mod's own type.
        Game.join(Map.of(),
                new OtherMod.Soaking("othermod:soaking/sponge", OtherMod.stack("othermod:dust", 1), builder -> {
                    // One input slot offers two item stacks as alternatives, which the preview
                    // shows as a single input with hasAlternatives set.
                    builder.addSlot(RecipeIngredientRole.INPUT, 0, 0).addItemStack(OtherMod.stack("othermod:plate", 3)).addItemStack(OtherMod.stack("othermod:gear", 3));
                    builder.addSlot(RecipeIngredientRole.INPUT, 20, 0).addIngredient(ForgeTypes.FLUID_STACK, OtherMod.fluid("minecraft:water", 1001));
                    builder.addSlot(RecipeIngredientRole.OUTPUT, 60, 0).addItemStack(OtherMod.stack("othermod:sponge", 2));
                    builder.addSlot(RecipeIngredientRole.OUTPUT, 80, 0).addItemStack(OtherMod.stack("othermod:scrap", 1));
                }),
                new OtherMod.Soaking("othermod:soaking/powered", OtherMod.stack("othermod:dust", 1), builder -> {
                    builder.addSlot(RecipeIngredientRole.INPUT, 0, 0).addIngredient(OtherMod.ENERGY, "energy");
                    builder.addSlot(RecipeIngredientRole.OUTPUT, 60, 0).addItemStack(OtherMod.stack("othermod:dust", 1));
                }),
                new OtherMod.Soaking("othermod:soaking/nothing", OtherMod.stack("othermod:dust", 1), builder ->
                        builder.addSlot(RecipeIngredientRole.OUTPUT, 60, 0).addItemStack(OtherMod.stack("othermod:gear", 1))),
                new DatapackRecipe(ResourceLocation.parse("othermod:dust/sponge"), OtherMod.DUSTING, List.of(OtherMod.ingredient("othermod:scrap")), OtherMod.stack("othermod:sponge", 1)));
        TreeRecipePreview sponge = preview("othermod", "soaking/sponge");
        // The two-item slot appears as Gear 3, and 1001 mB of water counts as 2.
        assertEquals(List.of("Gear 3", "Water 2"), inputs(sponge));
        // The second output slot becomes the byproduct, the step label is the category title, and
        // the process requirement is the soaking tub with a count of 1.
        assertEquals(List.of(true, "Sponge", 2, "Scrap", "Soaking", "Soaking Tub", "othermod:soaking_tub 1"), List.of(sponge.inputs().get(0).hasAlternatives(),
                sponge.output().m_41786_().getString(), sponge.output().m_41613_(), sponge.byproducts().get(0).stack().m_41786_().getString(), sponge.stepLabel(),
                sponge.processRequirement().label(), BuiltInRegistries.f_257033_.m_7981_(sponge.processRequirement().stack().m_41720_()) + " " + sponge.processRequirement().stack().m_41613_()));
        assertEquals("Dust", preview("othermod", "dust/sponge").processRequirement().label(), "an item with the type's id comes before JEI's catalyst");
        // The energy slot is neither an item nor a fluid, so the tree survives with an empty input
        // list.
        assertEquals(List.of(), inputs(preview("othermod", "soaking/powered")), "an input JEI shows that is neither item nor fluid keeps the recipe");
        // A layout with no input slot at all yields no tree.
        assertTrue(CraftingTreeJeiState.getRecipes().stream().noneMatch(tree -> tree.id().toString().endsWith("soaking/nothing")));
    }

    @Test
    void lookupTriesTheExactKeyThenTheItemButNeverForAFluid() {
        // The plate is renamed so that its stack no longer matches the milling output exactly,
        // which forces the fallback to the item.
        ItemStack namedPlate = OtherMod.stack("othermod:plate", 1);
        namedPlate.m_41714_(Component.m_237113_("Shiny Plate"));
        // The bucket recipe exists so the test can show that a fluid does not fall back to its
        // bucket item's recipe.
        Game.join(Map.of("bucket", Game.shapeless("bucket", 1, "iron_ingot")),
                new OtherMod.Processing("create:milling/plate", List.of(OtherMod.ingredient("othermod:scrap")), OtherMod.stack("othermod:plate", 1), List.of(), List.of(), List.of(), null),
                new OtherMod.Processing("create:milling/steam", List.of(OtherMod.ingredient("othermod:scrap")), ItemStack.f_41583_, List.of(), List.of(OtherMod.fluid("othermod:steam", 1000)), List.of(), null),
                new OtherMod.Soaking("othermod:soaking/mix", OtherMod.stack("othermod:dust", 1), builder -> {
                    builder.addSlot(RecipeIngredientRole.INPUT, 0, 0).addItemStack(namedPlate);
                    builder.addSlot(RecipeIngredientRole.INPUT, 20, 0).addIngredient(ForgeTypes.FLUID_STACK, OtherMod.fluid("othermod:smoke", 1000));
                    builder.addSlot(RecipeIngredientRole.INPUT, 40, 0).addIngredient(ForgeTypes.FLUID_STACK, OtherMod.fluid("othermod:steam", 1000));
                    builder.addSlot(RecipeIngredientRole.OUTPUT, 60, 0).addItemStack(OtherMod.stack("othermod:dust", 1));
                }));
        CraftingTreeRecipe mix = CraftingTreeJeiState.getRecipes().stream().filter(tree -> tree.id().toString().endsWith("soaking/mix")).findFirst().orElseThrow();
        // The renamed plate opens the milling/plate tree through its item. Steam opens
        // milling/steam, whose result is the fluid itself. Smoke has no recipe, and the datapack's
        // bucket recipe is not used for it.
        assertEquals(List.of("Shiny Plate true", "Smoke false", "Steam true"), CraftingTreeJeiState.resolve(mix, Map.of()).root().children().stream()
                .map(node -> node.stack().m_41786_().getString() + " " + node.canOpenTree()).toList());
        assertTrue(CraftingTreeJeiState.hasTreeRecipe(namedPlate));
    }

    @Test
    void brokenSavedViewFilesGiveNoViews() throws IOException {
        Game.join(Game.PICKAXE);
        // Four broken files: empty, invalid JSON, an entry whose id cannot be parsed, and an entry
        // with no sourceRecipeId. Each one must leave zero craftingtree:saved/ trees.
        for (String content : List.of("", "{not json", "[{\"sourceRecipeId\":\"Not An Id\",\"selectedOptions\":{}}]", "[{\"selectedOptions\":{}}]")) {
            Files.writeString(Game.SAVED_VIEWS, content);
            // Posting the event again rebuilds the trees, which makes the saved-view file be read
            // again.
            Main.post(new RecipesUpdatedEvent(Minecraft.m_91087_().f_91073_.m_7465_()));
            assertTrue(CraftingTreeJeiState.getRecipes().stream().noneMatch(tree -> tree.id().toString().startsWith("craftingtree:saved/")), content);
        }
        Files.delete(Game.SAVED_VIEWS);
        Main.post(new RecipesUpdatedEvent(Minecraft.m_91087_().f_91073_.m_7465_()));
        // With the file gone, the rebuild writes an empty JSON array in its place.
        assertEquals("[]", Files.readString(Game.SAVED_VIEWS));
    }

    private static TreeRecipePreview preview(String namespace, String path) {
        // Matches the full tree id and fails with the path in the message when there is no tree or
        // no preview.
        return CraftingTreeJeiState.getRecipes().stream().filter(tree -> tree.id().toString().equals("craftingtree:tree/" + namespace + "/" + path))
                .findFirst().flatMap(CraftingTreeJeiState::getRootPreview).orElseThrow(() -> new AssertionError("no tree for " + path));
    }

    private static List<String> inputs(TreeRecipePreview preview) {
        // Pairs each input's display name with its per-craft count, as in "Scrap 1".
        return preview.inputs().stream().map(input -> input.stack().m_41786_().getString() + " " + input.countPerCraft()).toList();
    }
}
