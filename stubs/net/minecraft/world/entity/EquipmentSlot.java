// Stand-in for Minecraft 1.20.1's EquipmentSlot (net.minecraft.world.entity).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * Only the hands, where Minecraft's also lists the four armour slots.
     */
    MAINHAND, OFFHAND
}
