// Stand-in for Minecraft 1.20.1's ItemStack (net.minecraft.world.item): a count of one item, with the runtime (SRG)
// names the mod calls.
package net.minecraft.world.item;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    /** getCount */
    public int m_41613_() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        // This is always 64 here, where Minecraft's takes the item's own limit, 16 or 1 for some
        // items.
        return 64;
    }

    /** getItem */
    public Item m_41720_() {
        return item;
    }

    /** isSameItemSameTags: these stacks carry no tag data, so the same item is enough. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.item == b.item;
    }

    /** getTags: the item's tags. */
    public Stream<TagKey<Item>> m_204131_() {
        return item == null ? Stream.empty() : item.m_204114_().tags();
    }

    /** Splits off up to count items into a new stack. */
    public ItemStack split(int count) {
        int taken = Math.min(count, this.count);
        this.count -= taken;
        return new ItemStack(item, taken);
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
