// Stand-in for Minecraft 1.20.1's TagKey (net.minecraft.tags): the id of a block or item tag.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/**
 * There is no registry field as in Minecraft's TagKey, so an item tag and a block tag with the
 * same id compare equal.
 */
public record TagKey<T>(ResourceLocation location) {
}
