// Stand-in for Minecraft 1.20.1's Container (net.minecraft.world): numbered item slots, with the runtime (SRG) names
// the mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** setChanged */
    void m_6596_();

    /** removeItem: splits up to count items off the slot's stack. */
    default ItemStack m_7407_(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        ItemStack taken = stack.split(count);
        if (stack.m_41619_()) {
            m_6836_(slot, ItemStack.EMPTY);
        }
        return taken;
    }

    /** isEmpty */
    default boolean m_7983_() {
        for (int slot = 0; slot < m_6643_(); slot++) {
            if (!m_8020_(slot).m_41619_()) {
                return false;
            }
        }
        return true;
    }
}
