/*
 * Drives each job end to end as a player or the host would: joining a world, showing recipes in
 * JEI, clicking, hovering, dragging and scrolling on the tree screen, copying totals, saving
 * views, and logging out and back in. Most tests join Game.PICKAXE and then send Game.run
 * commands, checking the drawn text, the drawn positions, the saved-view file or the JEI runtime.
 * Coordinates in clicks, hovers and position checks depend on the fixed screen layout, so a layout
 * change moves these numbers. Tests that read or write saved views depend on Game.join deleting
 * the saved-view file first.
 */
package dev.obrivia.craftingtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.JeiRuntime;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.client.event.RecipesUpdatedEvent;

/**
 * One test a job of ../shared/jobs.md, each started as the host starts it.
 */
class JobsTest {
    @Test
    void load() {
        Game.join(Game.PICKAXE);
        JeiRuntime runtime = Main.jeiRuntime();
        RecipeType<?> type = runtime.getRecipeType(ResourceLocation.parse("craftingtree:crafting_tree")).orElseThrow();
        IRecipeCategory<?> category = runtime.getRecipeCategory(type);
        assertEquals("Crafting Tree", category.getTitle().getString());
        // The category's background is 170 wide and 176 tall.
        assertEquals(List.of(170, 176), List.of(category.getBackground().getWidth(), category.getBackground().getHeight()));
        Game.run("show minecraft:iron_pickaxe");
        // The Crafting Table item is expected at exactly 342,138, beside the category title.
        assertTrue(Game.drawn().contains(new GuiGraphics.Drawn("Crafting Table", 342, 138, true)), "the icon stands beside the title");
        // The client handler that Forge registered rebuilds the trees from the recipes the event carries.
        Main.post(new RecipesUpdatedEvent(new RecipeManager(List.of())));
        // An empty recipe manager leaves no pickaxe tree, which shows the handler replaced the
        // index instead of adding to it.
        assertFalse(CraftingTreeJeiState.getRecipes().stream().anyMatch(tree -> tree.id().toString().equals("craftingtree:tree/minecraft/iron_pickaxe")));
    }

    @Test
    void indexOnRecipeSync() {
        Map<String, String> recipes = new HashMap<>(Game.PICKAXE);
        // A blasting recipe gives the iron ingot a third tree, and the pages then follow type
        // rank: crafting, smelting, blasting.
        recipes.put("iron_ingot_from_blasting", Game.cooking("blasting", "raw_iron", "iron_ingot"));
        Game.join(recipes);
        assertTrue(Game.run("show minecraft:iron_ingot").contains("Crafting Tree 1/3: Iron Ingot"));
        assertTrue(Game.texts().contains("Method: Crafting"));
        Game.run("page 2");
        assertTrue(Game.texts().contains("Method: Smelting"));
        Game.run("page 3");
        assertTrue(Game.texts().contains("Method: Blasting"));
        JeiRuntime runtime = Main.jeiRuntime();
        List<CraftingTreeRecipe> published = runtime.getShownRecipes(CraftingTreeJeiState.RECIPE_TYPE);
        assertTrue(published.stream().anyMatch(tree -> tree.id().toString().equals("craftingtree:tree/minecraft/iron_ingot_from_blasting")));
        Main.post(new RecipesUpdatedEvent(Minecraft.m_91087_().f_91073_.m_7465_()));
        // After a re-sync with the same recipes, JEI shows as many trees as before, so the old
        // trees were hidden rather than left beside the new ones.
        assertEquals(published.size(), runtime.getShownRecipes(CraftingTreeJeiState.RECIPE_TYPE).size(), "a re-sync hides the trees it replaces");
        assertEquals(CraftingTreeJeiState.getRecipes(), runtime.getShownRecipes(CraftingTreeJeiState.RECIPE_TYPE));
    }

    @Test
    void syntheticSources() {
        // The datapack only mentions the saw, oak log and oak sapling as inputs, yet both presets
        // are expected, alongside the composting sources.
        Game.join(Map.of("tools", Game.shapeless("create:mechanical_drill", 1, "create:mechanical_saw", "minecraft:oak_log", "minecraft:oak_sapling")));
        assertTrue(Game.run("show minecraft:bone_meal").contains("Crafting Tree 1/5"));
        Game.run("page 3");
        // Bone meal has five composting trees; page 3 is the 65% one, which needs 11 items.
        assertTrue(Game.texts().containsAll(List.of("Method: Composting (65%)", "11")));
        Game.run("show minecraft:cobblestone");
        assertTrue(Game.texts().contains("Method: Create Cobblestone Generator (Preset)"));
        Game.run("show minecraft:apple");
        assertTrue(Game.texts().contains("Method: Create Tree Farm (Preset)"));
        // Opens the apple's tree-farm tree; the items drawn between y 250 and 288 are the
        // byproduct row.
        Game.click("Open");
        assertEquals(List.of("Oak Log", "Stick", "Oak Sapling"), Game.drawn().stream()
                .filter(drawn -> drawn.item() && drawn.y() > 250 && drawn.y() < 288).map(GuiGraphics.Drawn::text).toList(), "the family's other outputs are byproducts");
    }

    @Test
    void otherModsRecipesByReflection() {
        Game.join(Map.of(), new OtherMod.Processing("create:milling/dust", List.of(OtherMod.ingredient("othermod:scrap")), OtherMod.stack("othermod:dust", 2),
                List.of(new OtherMod.FluidIngredient(List.of(OtherMod.fluid("minecraft:water", 1)), 1500)), List.of(), List.of(), "HEATED"));
        Game.run("show othermod:dust");
        assertTrue(Game.texts().containsAll(List.of("Method: Milling", "Open")));
        Game.click("Open");
        // The sidebar shows HEATED as "(Heated)", 1500 mB of water as x2, and one scrap.
        assertTrue(Game.texts().containsAll(List.of("Process: Millstone (Heated)", "Water", "x2", "Scrap", "x1")), Game.texts().toString());
    }

    @Test
    void jeiCategoryPage() {
        Game.join(Game.PICKAXE);
        Game.run("show minecraft:iron_pickaxe");
        assertTrue(Game.texts().containsAll(List.of("Iron Pickaxe", "Method: Crafting", "3", "2", "->", "Open", "Save")));
        // Point 370,240 is the first input slot of the preview, and points 380,300 and 450,300 are
        // the Open and Save buttons.
        assertTrue(Game.run("hover 370 240").contains("tooltip: Iron Ingot / Count: 3"));
        assertTrue(Game.run("hover 380 300").contains("tooltip: Open the dedicated crafting tree screen."));
        assertTrue(Game.run("hover 450 300").contains("tooltip: Save this exact tree to JEI bookmarks."));
        Game.run("show minecraft:stick");
        // "*" marks the plank input that has alternatives; 2 and 4 are the planks per craft and
        // the sticks made.
        assertTrue(Game.texts().containsAll(List.of("*", "2", "4")));
        assertTrue(Game.run("hover 370 240").contains("tooltip: Birch Planks / Count: 2 / Representative item for multiple valid inputs."));
        // A tree whose source recipe minecraft:gone is not in the world cannot be previewed, and
        // the page says so.
        Main.jeiRuntime().showRecipes(Main.jeiRuntime().getRecipeCategory(CraftingTreeJeiState.RECIPE_TYPE), List.of(new CraftingTreeRecipe(ResourceLocation.parse("craftingtree:tree/gone"),
                ResourceLocation.parse("minecraft:gone"), OtherMod.stack("othermod:gear", 1), "Crafting", Map.of())), List.of());
        assertTrue(Game.texts().contains("No preview available"));
    }

    @Test
    void openTheTreeScreen() {
        Game.join(Game.PICKAXE);
        Game.run("show minecraft:iron_pickaxe");
        Game.click("Open");
        assertEquals("Crafting Tree", Game.screen());
        Game.run("esc");
        // Point 480,270 lies in the preview box of the JEI page that esc returned to.
        Game.run("click 480 270");
        assertEquals("Crafting Tree", Game.screen(), "a click on the preview box opens the tree too");
    }

    @Test
    void treeResolution() {
        Game.join(Game.PICKAXE);
        // 3 ingots take one craft of ingots from a block (9 per craft), which needs 1 block of 9
        // ingots, where the loop is cut, so the totals count 9 ingots. 2 sticks take one craft of
        // 4, which needs 2 birch planks, and one craft of 4 planks needs 1 birch log.
        ResolvedCraftingTree tree = Trees.resolve("iron_pickaxe", Map.of());
        assertEquals(List.of("minecraft:iron_ingot 9", "minecraft:birch_log 1"), Trees.totals(tree));
        TreeNode sticks = tree.root().children().get(1);
        assertEquals(2, sticks.totalNeeded());
        assertEquals(2, sticks.children().get(0).totalNeeded(), "2 sticks take one craft of 4, which needs 2 planks");
        // The path root, ingot, block, ingot reaches the node where the loop back to ingots was
        // cut.
        assertTrue(tree.root().children().get(0).children().get(0).children().get(0).cycleCut());
        assertFalse(tree.truncated());
    }

    @Test
    void treeScreenView() {
        Game.join(Game.PICKAXE);
        CraftingTreeJeiState.openTreeScreen(OtherMod.stack("minecraft:iron_pickaxe", 1));
        assertTrue(Game.texts().containsAll(List.of("x3", "x2", "x9", "1/2", "*", "Method: Crafting", "Process: Crafting Table", "Needed: x1",
                "Recipe", "Total resources", "Iron Ingot", "Birch Log", "Copy", "Save")));
        GuiGraphics.Drawn ingot = Game.find("Iron Ingot", true);
        // The hover output is split around " -> " and " | " to isolate the tooltip's own lines.
        assertEquals("tooltip: Iron Ingot / Needed: x3 / Method: Crafting / Options: 1/2 / Process: Crafting Table",
                Game.run("hover " + (ingot.x() + 4) + " " + (ingot.y() + 4)).split(" \\| ")[0].split(" -> ")[1]);
        GuiGraphics rendered = Main.render();
        // The loop-cut ingot is the rightmost ingot on the canvas; the pixel just above and to the
        // left of it shows that node's fill.
        GuiGraphics.Drawn cut = rendered.drawn().stream().filter(drawn -> drawn.item() && drawn.text().equals("Iron Ingot") && drawn.x() < 606)
                .max(java.util.Comparator.comparingInt(GuiGraphics.Drawn::x)).orElseThrow();
        assertEquals(-13295324, rendered.image().getRGB(cut.x() - 1, cut.y() - 1), "the loop-cut node has its own fill");
        Game.clickItem("Birch Planks");
        assertTrue(Game.texts().containsAll(List.of("Birch Planks", "Input", "1/2", "Needed: x2")));
    }

    @Test
    void navigate() {
        Game.join(Game.PICKAXE);
        CraftingTreeJeiState.openTreeScreen(OtherMod.stack("minecraft:iron_pickaxe", 1));
        Game.clickItem("Stick");
        // Clicking selects Stick and recentres the canvas on it, at 301,245.
        assertEquals(List.of(301, 245), List.of(Game.find("Stick", true).x(), Game.find("Stick", true).y()), "the selected node moves to the canvas centre");
        Game.run("drag 100 400 30 -20");
        // A drag of 30,-20 moves the node by the same amount.
        assertEquals(List.of(331, 225), List.of(Game.find("Stick", true).x(), Game.find("Stick", true).y()));
        // At a GUI scale of 2 the host sends a slow drag as half-pixel deltas.
        Screen screen = Minecraft.m_91087_().f_91080_;
        // Presses at 100,400, drags four times each way, then releases.
        screen.m_6375_(100, 400, 0);
        for (double delta : new double[] {0.5, -0.5}) {
            for (int step = 0; step < 4; step++) {
                screen.m_7979_(100, 400, 0, delta, -delta);
            }
            // Four half-pixel deltas add up to 2 pixels, giving 333,223, and four negative ones
            // bring the node back to 331,225, so fractions add up instead of being dropped.
            assertEquals(delta > 0 ? List.of(333, 223) : List.of(331, 225), List.of(Game.find("Stick", true).x(), Game.find("Stick", true).y()));
        }
        screen.m_6348_(100, 400, 0);
        Game.run("scroll 100 400 2");
        // Scrolling 2 without shift moves the node down from 225 to 261, 18 pixels a notch.
        assertEquals(261, Game.find("Stick", true).y());
        Game.run("scroll 100 400 -1 shift");
        // With shift, a scroll of -1 moves the node left from 331 to 313, so shift scrolls
        // sideways.
        assertEquals(313, Game.find("Stick", true).x());
    }

    @Test
    void swapOptions() {
        Game.join(Game.PICKAXE);
        CraftingTreeJeiState.openTreeScreen(OtherMod.stack("minecraft:iron_pickaxe", 1));
        Game.clickItem("Iron Ingot");
        // The recipe arrow switches the selected ingot to its second recipe, smelting.
        Game.click(Game.RECIPE_NEXT);
        assertTrue(Game.texts().containsAll(List.of("Iron Ingot", "Method: Smelting", "2/2", "Raw Iron")), "the selected ingot is now smelted");
        assertTrue(Game.find("2/2", false).x() + 18 < Game.find(">", false).x() - 7, "the option count stands clear of the next button");
        Game.clickItem("Birch Planks");
        // The input arrow switches the stick recipe's plank alternative from birch to oak.
        Game.click(Game.INPUT_NEXT);
        assertTrue(Game.texts().containsAll(List.of("Oak Planks", "Oak Log", "2/2")));
    }

    @Test
    void setRoot() {
        Game.join(Game.PICKAXE);
        Game.run("show minecraft:iron_pickaxe");
        Game.click("Open");
        Game.clickItem("Stick");
        // Set Root opens a new tree for the stick above the pickaxe tree; each esc then goes back
        // one screen, first to the pickaxe tree and then to JEI.
        Game.click("Set Root");
        assertEquals("Stick", Game.texts().get(0), "the new tree's title");
        Game.run("esc");
        assertEquals("Iron Pickaxe", Game.texts().get(0));
        Game.run("esc");
        assertEquals("Recipes", Game.screen());
    }

    @Test
    void copyTotals() {
        Game.join(Game.PICKAXE);
        CraftingTreeJeiState.openTreeScreen(OtherMod.stack("minecraft:iron_pickaxe", 1));
        // The clipboard text is the title, then "Total resources" and one line per total.
        assertTrue(Game.click("Copy").endsWith("copied: Iron Pickaxe\\nTotal resources\\n- 9 x Iron Ingot\\n- 1 x Birch Log"));
        Game.run("tick 39");
        assertTrue(Game.texts().contains("Copied"));
        Game.run("tick");
        // The label still reads Copied after 39 ticks and is back to Copy after the 40th.
        assertTrue(Game.texts().contains("Copy"));
    }

    @Test
    void saveView() throws IOException {
        Game.join(Game.PICKAXE);
        Game.run("show minecraft:stick");
        // A saved id is the source recipe's namespace and path plus the unsigned hex of the
        // selection key's hashCode; "default" is the key when no option is chosen.
        String saved = "craftingtree:saved/minecraft/stick/" + Integer.toUnsignedString("default".hashCode(), 16);
        assertTrue(Game.click("Save").endsWith("bookmarked: Crafting Tree " + saved));
        assertTrue(Game.texts().contains("Saved"));
        String file = Files.readString(Game.SAVED_VIEWS);
        // The button now reads Saved, and clicking it neither bookmarks again nor changes the
        // file.
        assertFalse(Game.click("Saved").contains("bookmarked"));
        assertEquals(file, Files.readString(Game.SAVED_VIEWS), "saving again adds nothing");
        assertTrue(CraftingTreeJeiState.getRecipes().stream().anyMatch(tree -> tree.id().toString().equals(saved)));
        Game.click("Open");
        Game.clickItem("Birch Planks");
        Game.click(Game.INPUT_NEXT);
        // Choosing oak makes the key "root/0/ingredient=1", which is also written into the file as
        // a JSON map.
        assertTrue(Game.click("Save").contains("bookmarked: Crafting Tree craftingtree:saved/minecraft/stick/" + Integer.toUnsignedString("root/0/ingredient=1".hashCode(), 16)));
        assertTrue(Game.texts().contains("Saved"));
        assertTrue(Files.readString(Game.SAVED_VIEWS).contains("\"root/0/ingredient\": 1"));
    }

    @Test
    void savedViewsOnResync() throws IOException {
        Game.join(Game.PICKAXE);
        // The file is written while logged out, so the next join reads it.
        Game.run("logout");
        // The first entry has one good choice, an index of 3 where at most 1 fits, a 0 and an
        // unknown path; the second has -1 and one good choice; the third names a recipe that is
        // not in the world.
        Files.writeString(Game.SAVED_VIEWS, "[{\"sourceRecipeId\":\"minecraft:iron_pickaxe\",\"selectedOptions\":{\"root/0\":1,\"root/1/0/ingredient\":3,\"root/1\":0,\"root/7\":2}},"
                + "{\"sourceRecipeId\":\"minecraft:iron_pickaxe\",\"selectedOptions\":{\"root/0\":-1,\"root/1/0/ingredient\":1}},"
                + "{\"sourceRecipeId\":\"minecraft:gone\",\"selectedOptions\":{}}]");
        Game.run("join");
        List<CraftingTreeRecipe> saved = CraftingTreeJeiState.getRecipes().stream().filter(tree -> tree.id().toString().startsWith("craftingtree:saved/")).toList();
        // The three entries end as one saved view, whose key joins its choices with ";".
        assertEquals(List.of("craftingtree:saved/minecraft/iron_pickaxe/" + Integer.toUnsignedString("root/0=1;root/1/0/ingredient=1".hashCode(), 16)),
                saved.stream().map(tree -> tree.id().toString()).toList());
        // Smelting turns 3 raw iron into the 3 ingots, and oak planks take 1 oak log.
        assertEquals(List.of("minecraft:raw_iron 3", "minecraft:oak_log 1"), Trees.totals(CraftingTreeJeiState.resolve(saved.get(0), saved.get(0).selectedOptions())),
                "the saved tree smelts its ingots and cuts its planks from oak");
        // After whitespace is removed, the file holds only that single view.
        assertEquals("[{\"sourceRecipeId\":\"minecraft:iron_pickaxe\",\"selectedOptions\":{\"root/0\":1,\"root/1/0/ingredient\":1}}]", Files.readString(Game.SAVED_VIEWS).replaceAll("\\s", ""));
    }

    @Test
    void logOut() throws IOException {
        Game.join(Game.PICKAXE);
        JeiRuntime runtime = Main.jeiRuntime();
        Game.run("show minecraft:iron_pickaxe");
        Game.click("Save");
        String file = Files.readString(Game.SAVED_VIEWS);
        Game.run("logout");
        // Logging out empties both JEI's shown trees and the index, but leaves the file as it was.
        assertTrue(runtime.getShownRecipes(CraftingTreeJeiState.RECIPE_TYPE).isEmpty());
        assertTrue(CraftingTreeJeiState.getRecipes().isEmpty());
        assertEquals(file, Files.readString(Game.SAVED_VIEWS));
        Game.run("join");
        assertTrue(CraftingTreeJeiState.isSavedView(Trees.tree("iron_pickaxe"), Map.of()), "the saved view is back");
    }

    @Test
    void jeiRuntimeWithdrawn() {
        Game.join(Game.PICKAXE);
        JeiRuntime first = Main.jeiRuntime();
        Game.run("logout");
        // With no world joined, opening a tree fails.
        assertFalse(CraftingTreeJeiState.openTree(OtherMod.stack("minecraft:iron_pickaxe", 1)));
        int hiddenInFirst = first.getShownRecipes(CraftingTreeJeiState.RECIPE_TYPE).size();
        Game.run("join");
        JeiRuntime second = Main.jeiRuntime();
        assertNotEquals(first, second);
        assertEquals(CraftingTreeJeiState.getRecipes(), second.getShownRecipes(CraftingTreeJeiState.RECIPE_TYPE));
        // Joining creates a new runtime; the trees go into it, and the first runtime's count is
        // left unchanged.
        assertEquals(hiddenInFirst, first.getShownRecipes(CraftingTreeJeiState.RECIPE_TYPE).size(), "the withdrawn runtime is left alone");
    }

    @Test
    void publicCalls() {
        Game.join(Game.PICKAXE);
        assertTrue(CraftingTreeJeiState.openTree(OtherMod.stack("minecraft:iron_ingot", 5)));
        // Iron ingot has two trees here, and JEI opens on the first.
        assertTrue(Game.run("bookmarks").contains("screen: Recipes, Crafting Tree 1/2: Iron Ingot"));
        Minecraft.m_91087_().m_91152_(null);
        assertTrue(CraftingTreeJeiState.openTree(OtherMod.stack("minecraft:raw_iron", 1)));
        // openTree returns true for raw iron even though no screen opens.
        assertEquals("none", Game.screen(), "JEI's general view has no recipe for raw iron");
        assertTrue(CraftingTreeJeiState.hasTreeRecipe(OtherMod.stack("minecraft:stick", 1)));
        // Raw iron only appears as an input, so it has no tree.
        assertFalse(CraftingTreeJeiState.hasTreeRecipe(OtherMod.stack("minecraft:raw_iron", 1)));
        assertTrue(CraftingTreeJeiState.openTreeScreen(ResourceLocation.parse("minecraft:stick")));
        assertEquals("Stick", Game.texts().get(0));
        assertFalse(CraftingTreeJeiState.openTreeScreen(OtherMod.stack("minecraft:raw_iron", 1)));
        TreeRecipePreview preview = CraftingTreeJeiState.getRootPreview(Trees.tree("iron_pickaxe")).orElseThrow();
        // The pickaxe root takes 3 ingots and 2 sticks per craft.
        assertEquals(List.of(3, 2), preview.inputs().stream().map(TreeIngredient::countPerCraft).toList());
        assertFalse(CraftingTreeJeiState.isSavedView(Trees.tree("iron_pickaxe"), Map.of("root/0", 1)));
        // Choosing option 1 at root/0 smelts the ingots from 3 raw iron, which is not a saved
        // view, while the planks stay birch.
        assertEquals(List.of("minecraft:raw_iron 3", "minecraft:birch_log 1"), Trees.totals(CraftingTreeJeiState.resolve(Trees.tree("iron_pickaxe"), Map.of("root/0", 1))));
    }
}
