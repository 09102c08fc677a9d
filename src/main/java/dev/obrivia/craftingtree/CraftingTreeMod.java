/*
 * Forge entry point that declares the craftingtree id; the constructor does no setup.
 */
package dev.obrivia.craftingtree;

import net.minecraftforge.fml.common.Mod;

@Mod(CraftingTreeMod.MOD_ID)
public final class CraftingTreeMod {
    public static final String MOD_ID = "craftingtree";

    public CraftingTreeMod() {
    }
}
