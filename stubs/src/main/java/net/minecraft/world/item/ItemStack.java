// Stand-in for Minecraft's ItemStack: a count of one item with optional NBT.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    /**
     * An empty stack gives null here, where Minecraft gives the air item.
     */
    public Item getItem() {
        return m_41619_() ? null : item;
    }

    public int getCount() {
        return m_41619_() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != f_41583_) this.count = count;
    }

    public void m_41774_(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        return item == null ? 64 : item.maxStackSize();
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.copy();
        return copy;
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = m_41777_();
        part.setCount(taken);
        m_41774_(taken);
        return taken == 0 ? f_41583_ : part;
    }

    public boolean m_150930_(Item other) {
        return !m_41619_() && item == other;
    }

    /**
     * A tag that is present but has no keys still counts here, unlike Minecraft, whose hasTag also
     * needs the tag to be non-empty.
     */
    public boolean m_41782_() {
        return !m_41619_() && tag != null;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128441_(key) ? tag.getCompound(key) : null;
    }

    public CompoundTag m_41698_(String key) {
        CompoundTag child = m_41784_().getCompound(key);
        m_41784_().put(key, child);
        return child;
    }

    /** Same item and same tag, as stacking needs. */
    public static boolean sameItemSameTags(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && String.valueOf(a.tag).equals(String.valueOf(b.tag));
    }

    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        if (m_41619_()) return out;
        out.m_128359_("id", String.valueOf(ForgeRegistries.ITEMS.getKey(item)));
        out.m_128405_("Count", count);
        if (tag != null) out.put("tag", tag.copy());
        return out;
    }

    public static ItemStack of(CompoundTag saved) {
        if (!saved.m_128441_("id")) return f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(saved.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128441_("tag")) stack.tag = saved.getCompound("tag").copy();
        return stack;
    }

    @Override
    public String toString() {
        return m_41619_() ? "empty" : count + " " + item + (tag == null ? "" : " " + tag);
    }
}
