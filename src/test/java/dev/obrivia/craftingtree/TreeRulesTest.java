/*
 * Checks the rules of tree resolution and of saved views: how crafts round up, how totals are
 * ordered, how option indices wrap, where cycles are cut, how depth and node caps act, and how
 * saved ids are formed. Each test loads its recipes with Game.join, then resolves a tree by recipe
 * path. The selection map it passes goes from keys such as root/0 or root/1/0/ingredient to option
 * indices, and the test inspects the resulting nodes, totals or saved ids.
 */
package dev.obrivia.craftingtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The rules that tree resolution and saved views rest on.
 */
class TreeRulesTest {
    @Test
    void craftsRoundUpAndTotalsListLargestFirstThenByKey() {
        Game.join(Map.of(
                "gadget", Game.shapeless("gadget", 1, "gear", "gear", "gear", "gear", "gear", "gear", "gear", "gear", "gear", "gear", "bolt", "bolt", "bolt", "bolt", "bolt", "nut", "axle"),
                "gear", Game.shapeless("gear", 4, "ore")));
        ResolvedCraftingTree tree = Trees.resolve("gadget", Map.of());
        // Ten gears from a recipe making 4 take ceil(10/4) = 3 crafts of one ore each, so ore is
        // 3; bolt 5 leads, and the two totals of 1 fall back to key order, axle before nut.
        assertEquals(List.of("minecraft:bolt 5", "minecraft:ore 3", "minecraft:axle 1", "minecraft:nut 1"), Trees.totals(tree));
        assertEquals(3, tree.root().children().get(0).children().get(0).totalNeeded(), "10 gears from recipes of 4 take 3 crafts");
    }

    @Test
    void optionIndicesWrapBothWays() {
        Game.join(Game.PICKAXE);
        // Because -1 wraps to 1, root/0 has two options, so 5 also lands on option 1, which is
        // Smelting. The ingredient index 3 likewise wraps to 1, Oak Planks.
        assertEquals("Smelting", Trees.resolve("iron_pickaxe", Map.of("root/0", 5)).root().children().get(0).stepLabel());
        assertEquals(1, Trees.resolve("iron_pickaxe", Map.of("root/0", -1)).root().children().get(0).selectedRecipeOption());
        TreeNode planks = Trees.resolve("iron_pickaxe", Map.of("root/1/0/ingredient", 3)).root().children().get(1).children().get(0);
        assertEquals(List.of(1, "Oak Planks"), List.of(planks.selectedIngredientOption(), planks.stack().m_41786_().getString()));
    }

    @Test
    void cycleIsCutAtAnOutputAlreadyOnThePath() {
        Game.join(Game.PICKAXE);
        TreeNode block = Trees.resolve("iron_pickaxe", Map.of()).root().children().get(0).children().get(0);
        TreeNode cut = block.children().get(0);
        // The block's first child makes an output already above it on the path, so that child is
        // cut: it has no children but still counts 9 needed.
        assertEquals(List.of(false, true, true, 9), List.of(block.cycleCut(), cut.cycleCut(), cut.children().isEmpty(), cut.totalNeeded()));
    }

    @Test
    void depthAndNodeCapsTruncateTheTreeButNotItsTotals() {
        Map<String, String> recipes = new HashMap<>();
        // Twenty links form a chain in which each link needs the next, and the hub takes 300
        // distinct parts in one recipe.
        IntStream.range(0, 20).forEach(index -> recipes.put("link" + index, Game.shapeless("link" + index, 1, "link" + (index + 1))));
        recipes.put("hub", Game.shapeless("hub", 1, IntStream.range(0, 300).mapToObj(index -> "part" + index).toArray(String[]::new)));
        Game.join(recipes);
        ResolvedCraftingTree deep = Trees.resolve("link0", Map.of());
        // The depth cap stops the chain at link18, which becomes the only total. The hub keeps 255
        // child nodes yet lists all 300 parts in its totals, and the screen shows the truncation
        // note.
        assertEquals(List.of(true, List.of("minecraft:link18 1")), List.of(deep.truncated(), Trees.totals(deep)));
        ResolvedCraftingTree wide = Trees.resolve("hub", Map.of());
        assertEquals(List.of(true, 255, 300), List.of(wide.truncated(), wide.root().children().size(), wide.totalResources().size()));
        CraftingTreeJeiState.openTreeScreen(OtherMod.stack("minecraft:hub", 1));
        assertTrue(Game.texts().contains("Tree truncated"));
    }

    @Test
    void savedIdsComeFromCanonicalSelections() {
        Game.join(Game.PICKAXE);
        CraftingTreeRecipe pickaxe = Trees.tree("iron_pickaxe");
        // Only root/0=1 survives canonicalization: 3 wraps to 1, the ingredient's 2 wraps to its
        // default 0, and root/1=0 and root/9 add nothing. The saved id ends in that string's
        // hashCode, in unsigned hex.
        CraftingTreeJeiState.saveCurrentView(pickaxe, Map.of("root/0", 3, "root/1", 0, "root/9", 4, "root/1/0/ingredient", 2));
        List<String> saved = savedIds();
        assertEquals(List.of("craftingtree:saved/minecraft/iron_pickaxe/" + Integer.toUnsignedString("root/0=1".hashCode(), 16)), saved);
        // The index -1 also wraps to 1, so this selection matches the view just saved.
        assertTrue(CraftingTreeJeiState.isSavedView(pickaxe, Map.of("root/0", -1)));
        CraftingTreeJeiState.saveCurrentView(pickaxe, Map.of("root/0", 1));
        assertEquals(saved, savedIds(), "the same view saved twice adds nothing");
        // The ingredient's 2 wraps to its default, so this is the all-default view, and its id
        // hashes the string default.
        CraftingTreeJeiState.saveCurrentView(pickaxe, Map.of("root/1/0/ingredient", 2));
        assertEquals("craftingtree:saved/minecraft/iron_pickaxe/" + Integer.toUnsignedString("default".hashCode(), 16), savedIds().get(1));
        // Ingredient option 1 is not the default, so this view was never saved.
        assertFalse(CraftingTreeJeiState.isSavedView(pickaxe, Map.of("root/1/0/ingredient", 1)));
    }

    private static List<String> savedIds() {
        return CraftingTreeJeiState.getRecipes().stream().map(tree -> tree.id().toString()).filter(id -> id.startsWith("craftingtree:saved/")).toList();
    }
}
