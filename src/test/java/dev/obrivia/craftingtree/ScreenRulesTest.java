/*
 * Drives the game through Game's text commands to check which clicks and scrolls the crafting-tree
 * widget and screen act on. Each test loads its recipes with Game.join, then opens a screen with a
 * command or through CraftingTreeJeiState.openTreeScreen. It then reads the command's reply, the
 * current screen title or the drawn texts.
 */
package dev.obrivia.craftingtree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The input rules of the JEI widget and the tree screen.
 */
class ScreenRulesTest {
    @Test
    void widgetActsOnlyOnTheRealLeftClickOfItsButtons() {
        Game.join(Game.PICKAXE);
        Game.run("show minecraft:iron_pickaxe");
        // The trailing 1 asks for a different button at the same spot that the plain click below
        // uses to open the tree screen.
        assertTrue(Game.run("click 390 300 1").startsWith("click 390 300 1 -> nothing took the click"));
        assertTrue(Game.run("click 400 202").contains("nothing took the click"), "the title bar is no button");
        assertTrue(Game.run("click 427 302").contains("nothing took the click"), "nor the gap between Open and Save");
        assertEquals("Recipes", Game.screen());
        // A single esc must land back on Recipes, so exactly one tree screen may have been opened
        // by this click.
        Game.run("click 390 300");
        Game.run("esc");
        assertEquals("Recipes", Game.screen(), "JEI's simulated pass opened no second tree screen");
    }

    @Test
    void totalsScrollStaysWithinTheList() {
        Game.join(Map.of("kit", Game.shapeless("kit", 1, IntStream.range(0, 10).mapToObj(index -> "t" + index).toArray(String[]::new)),
                "pair", Game.shapeless("pair", 1, "t0", "t1")));
        CraftingTreeJeiState.openTreeScreen(OtherMod.stack("minecraft:kit", 1));
        // Kit has ten totals, T0 to T9, and six rows show at once, so the scroll range is four
        // rows.
        assertEquals(List.of("T0", "T5"), visibleTotals());
        // A scroll of -10 clamps to the bottom (T4 to T9); a further -1 is still reported as
        // scrolled but moves nothing, and +100 clamps back to the top.
        Game.run("scroll 700 380 -10");
        assertEquals(List.of("T4", "T9"), visibleTotals());
        assertTrue(Game.run("scroll 700 380 -1").contains("scrolled"));
        assertEquals(List.of("T4", "T9"), visibleTotals());
        Game.run("scroll 700 380 100");
        assertEquals(List.of("T0", "T5"), visibleTotals());
        CraftingTreeJeiState.openTreeScreen(OtherMod.stack("minecraft:pair", 1));
        assertTrue(Game.run("scroll 700 380 -1").contains("nothing took the scroll"), "a list that fits has nothing to scroll");
    }

    /**
     * The first and last total rows drawn.
     */
    private static List<String> visibleTotals() {
        // Keeps only drawn texts that are exactly T and one digit, in drawn order, and requires at
        // least one before taking the first and last.
        List<String> rows = Game.texts().stream().filter(text -> text.matches("T\\d")).toList();
        assertFalse(rows.isEmpty());
        return List.of(rows.get(0), rows.get(rows.size() - 1));
    }
}
