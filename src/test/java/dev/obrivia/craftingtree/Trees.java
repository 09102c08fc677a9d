package dev.obrivia.craftingtree;

import java.util.List;
import java.util.Map;

/**
 * Reads the trees that the mod published, through its public calls.
 */
final class Trees {
    private Trees() {
    }

    /**
     * The default tree of recipe minecraft:PATH.
     */
    static CraftingTreeRecipe tree(String path) {
        return CraftingTreeJeiState.getRecipes().stream()
                .filter(tree -> tree.id().toString().equals("craftingtree:tree/minecraft/" + path))
                .findFirst().orElseThrow(() -> new AssertionError("no tree for " + path));
    }

    static ResolvedCraftingTree resolve(String path, Map<String, Integer> selections) {
        return CraftingTreeJeiState.resolve(tree(path), selections);
    }

    /**
     * "id count" for each total, in the tree's order.
     */
    static List<String> totals(ResolvedCraftingTree tree) {
        return tree.totalResources().stream()
                .map(total -> net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(total.stack().m_41720_()) + " " + total.totalNeeded())
                .toList();
    }
}
