// Stand-in for the host mod's blocks (com.github.smallinger.copperagebackport): the copper chest, a chest that carries
// the copper chests tag.
package com.github.smallinger.copperagebackport;

import net.minecraft.world.level.block.ChestBlock;

public final class ModBlocks {
    public static final ChestBlock COPPER_CHEST = new ChestBlock(ModTags.Blocks.COPPER_CHESTS);

    private ModBlocks() {}
}
