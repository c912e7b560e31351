// Stand-in for Minecraft 1.20.1's Property (net.minecraft.world.level.block.state.properties): a block state property.
package net.minecraft.world.level.block.state.properties;

public class Property<T extends Comparable<T>> {
}
