package dev.obrivia.craftingtree;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Drives the stand-in game the way a player does: it starts once per test run with its game folder
 * under target/, and each test joins a world built from a datapack that the test writes.
 */
final class Game {
    static final Path DIR = Path.of("target", "test-game");
    static final Path SAVED_VIEWS = DIR.resolve("config").resolve("craftingtree-saved-views.json");
    /**
     * The sidebar's option arrows of the tree screen, which have no label of their own.
     */
    static final int[] INPUT_NEXT = {742, 104};
    static final int[] INPUT_PREVIOUS = {632, 104};
    static final int[] RECIPE_NEXT = {742, 130};
    static final int[] RECIPE_PREVIOUS = {632, 130};
    /**
     * Iron pickaxe from 3 iron ingots and 2 sticks; sticks from oak or birch planks; iron ingots from
     * an iron block (made of 9 ingots) or by smelting raw iron.
     */
    static final Map<String, String> PICKAXE = Map.of(
            "iron_pickaxe", shapeless("iron_pickaxe", 1, "iron_ingot", "iron_ingot", "iron_ingot", "stick", "stick"),
            "stick", shapeless("stick", 4, "oak_planks|birch_planks", "oak_planks|birch_planks"),
            "oak_planks", shapeless("oak_planks", 4, "oak_log"),
            "birch_planks", shapeless("birch_planks", 4, "birch_log"),
            "iron_block", shapeless("iron_block", 1, "iron_ingot", "iron_ingot", "iron_ingot", "iron_ingot", "iron_ingot", "iron_ingot", "iron_ingot", "iron_ingot", "iron_ingot"),
            "iron_ingot_from_iron_block", shapeless("iron_ingot", 9, "iron_block"),
            "iron_ingot_from_smelting", cooking("smelting", "raw_iron", "iron_ingot"));
    private static int packs;

    static {
        Main.start(DIR);
    }

    private Game() {
    }

    /**
     * Joins a world whose datapack holds the given recipes (path under data/minecraft/recipes to
     * JSON) and whose server also sends the other recipes. No views are saved yet.
     */
    static void join(Map<String, String> recipes, Recipe<?>... others) {
        Path pack = Path.of("target", "test-packs", "pack" + packs++);
        try {
            Files.deleteIfExists(SAVED_VIEWS);
            Path folder = Files.createDirectories(pack.resolve("data/minecraft/recipes"));
            // The folder may hold another test's recipes from an earlier run.
            try (Stream<Path> stale = Files.list(folder)) {
                for (Path file : stale.toList()) {
                    Files.delete(file);
                }
            }
            for (Map.Entry<String, String> recipe : recipes.entrySet()) {
                Files.writeString(folder.resolve(recipe.getKey() + ".json"), recipe.getValue());
            }
            Main.join(pack, List.of(others));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static String shapeless(String result, int count, String... ingredients) {
        return "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":["
                + Arrays.stream(ingredients).map(Game::ingredient).collect(Collectors.joining(","))
                + "],\"result\":{\"item\":\"" + result + "\",\"count\":" + count + "}}";
    }

    static String cooking(String type, String ingredient, String result) {
        return "{\"type\":\"minecraft:" + type + "\",\"ingredient\":" + ingredient(ingredient) + ",\"result\":\"" + result + "\"}";
    }

    /**
     * "a|b" gives a list of alternatives.
     */
    private static String ingredient(String items) {
        return "[" + Arrays.stream(items.split("\\|")).map(item -> "{\"item\":\"" + item + "\"}").collect(Collectors.joining(",")) + "]";
    }

    static String run(String command) {
        return Main.run(command);
    }

    static String screen() {
        return Minecraft.m_91087_().f_91080_ == null ? "none" : Minecraft.m_91087_().f_91080_.getTitle().getString();
    }

    static List<GuiGraphics.Drawn> drawn() {
        return Main.render().drawn();
    }

    static List<String> texts() {
        return drawn().stream().filter(drawn -> !drawn.item()).map(GuiGraphics.Drawn::text).toList();
    }

    /**
     * Where the text or item was drawn last; items only on the tree canvas, which ends at x 606.
     */
    static GuiGraphics.Drawn find(String text, boolean item) {
        GuiGraphics.Drawn found = null;
        for (GuiGraphics.Drawn drawn : drawn()) {
            if (drawn.text().equals(text) && drawn.item() == item && (!item || drawn.x() < 606 || !"Crafting Tree".equals(screen()))) {
                found = drawn;
            }
        }
        assertNotNull(found, text + " is not drawn");
        return found;
    }

    static String click(String text) {
        GuiGraphics.Drawn drawn = find(text, false);
        return run("click " + (drawn.x() + 2) + " " + (drawn.y() + 2));
    }

    static String clickItem(String name) {
        GuiGraphics.Drawn drawn = find(name, true);
        return run("click " + (drawn.x() + 8) + " " + (drawn.y() + 8));
    }

    static String click(int[] point) {
        return run("click " + point[0] + " " + point[1]);
    }
}
