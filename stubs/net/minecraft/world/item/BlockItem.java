// Stand-in for Minecraft 1.20.1's BlockItem (net.minecraft.world.item): the item that places a block.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, List<TagKey<Item>> tags) {
        super(tags, null);
        this.block = block;
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }
}
