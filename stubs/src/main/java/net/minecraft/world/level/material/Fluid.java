// Stand-in for Minecraft's Fluid: a fluid with the bucket item that carries it (air for none).
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;

public class Fluid {
    private final Item bucket;

    public Fluid(Item bucket) {
        this.bucket = bucket;
    }

    public Item m_6859_() {
        return bucket;
    }
}
