// Stand-in for Forge's FluidStack: an amount of a fluid in millibuckets, with an optional tag.
package net.minecraftforge.fluids;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;

public class FluidStack {
    private final Fluid fluid;
    private int amount;
    private final CompoundTag tag;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, null);
    }

    public FluidStack(Fluid fluid, int amount, CompoundTag tag) {
        this.fluid = fluid;
        this.amount = amount;
        this.tag = tag;
    }

    public boolean isEmpty() {
        ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid);
        return amount <= 0 || id == null || id.equals(ResourceLocation.withDefaultNamespace("empty"));
    }

    public FluidStack copy() {
        return new FluidStack(fluid, amount, tag == null ? null : tag.copy());
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public Component getDisplayName() {
        ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid);
        // The name is built from the fluid id's path here, whereas Forge asks the fluid's type for
        // its translated description.
        return Component.m_237113_(id == null ? "Unregistered Fluid" : Item.displayName(id));
    }

    public boolean hasTag() {
        return tag != null;
    }

    public CompoundTag getTag() {
        return tag;
    }
}
