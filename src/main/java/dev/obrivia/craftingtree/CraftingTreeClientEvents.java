/*
 * Forge client listeners that keep CraftingTreeJeiState in step with the session. Its recipe data
 * is rebuilt from each recipe manager the client receives and cleared when the player logs out.
 */
package dev.obrivia.craftingtree;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = CraftingTreeMod.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CraftingTreeClientEvents {
    private CraftingTreeClientEvents() {
    }

    @SubscribeEvent
    public static void onRecipesUpdated(RecipesUpdatedEvent event) {
        CraftingTreeJeiState.refresh(event.getRecipeManager());
    }

    @SubscribeEvent
    public static void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        CraftingTreeJeiState.clearRecipeData();
    }
}
