// Stand-in for Minecraft 1.20.1's PathfinderMob (net.minecraft.world.entity): a mob with a main hand, a brain and a
// navigation, with the runtime (SRG) names the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PathfinderMob extends Entity {
    private final Brain brain = new Brain();
    private final PathNavigation navigation = new PathNavigation(this);
    private ItemStack mainHand = ItemStack.EMPTY;

    public PathfinderMob(Level level) {
        super(level);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return mainHand;
    }

    /** setItemSlot: the stand-in keeps the main hand only. */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            mainHand = stack;
        }
    }

    /** setGuaranteedDrop: the stand-in models no drops. */
    public void m_21508_(EquipmentSlot slot) {
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** getBrain */
    public Brain m_6274_() {
        return brain;
    }
}
