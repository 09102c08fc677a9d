// Stand-in for Minecraft's ItemStack: an item, a count and an optional tag. Like the game's, it has
// no equals of its own.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0, null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item.m_5456_(), 1, null);
    }

    private ItemStack(Item item, int count, CompoundTag tag) {
        this.item = item;
        this.count = count;
        this.tag = tag;
    }

    public ItemStack m_41777_() {
        // An empty stack gets a fresh copy here, whereas the game's copy returns the shared empty
        // stack.
        return new ItemStack(item, count, tag == null ? null : tag.copy());
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public boolean m_41619_() {
        return item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public Component m_41786_() {
        CompoundTag display = tag == null ? null : tag.getCompound("display");
        if (display != null && display.m_128441_("Name")) {
            return Component.m_237113_(display.getString("Name"));
        }
        return item.getName();
    }

    public boolean m_41782_() {
        return tag != null;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public void m_41714_(Component name) {
        CompoundTag display = m_41784_().getCompound("display");
        if (display == null) {
            display = new CompoundTag();
            tag.put("display", display);
        }
        // The name is stored and read back as plain text here, whereas the game stores it as JSON
        // text.
        display.m_128359_("Name", name.getString());
    }

    public static boolean m_150942_(ItemStack first, ItemStack second) {
        return first.m_41720_() == second.m_41720_() && Objects.equals(first.tag, second.tag);
    }
}
