/*
 * Result of resolving a tree; a null root marks it empty, and List.copyOf freezes the totals.
 */
package dev.obrivia.craftingtree;

import java.util.List;

public record ResolvedCraftingTree(TreeNode root, List<TreeResourceTotal> totalResources, boolean truncated) {
    public ResolvedCraftingTree {
        totalResources = List.copyOf(totalResources);
    }

    public boolean isEmpty() {
        return root == null;
    }
}
