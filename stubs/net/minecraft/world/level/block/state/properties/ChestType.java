// Stand-in for Minecraft 1.20.1's ChestType (net.minecraft.world.level.block.state.properties).
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
