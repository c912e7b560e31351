// Stand-in for the host mod's ModTags (com.github.smallinger.copperagebackport): its block tags.
package com.github.smallinger.copperagebackport;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class ModTags {
    private ModTags() {}

    public static final class Blocks {
        public static final TagKey<Block> COPPER_CHESTS =
                new TagKey<>(new ResourceLocation("copperagebackport", "copper_chests"));

        private Blocks() {}
    }
}
