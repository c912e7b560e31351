// Stand-in for Minecraft 1.20.1's GlobalPos (net.minecraft.core): a dimension and a block position.
package net.minecraft.core;

/**
 * The dimension is a plain string here, where Minecraft's GlobalPos holds a ResourceKey of the
 * level.
 */
public record GlobalPos(String dimension, BlockPos pos) {
}
