// Stand-in for Minecraft 1.20.1's Block (net.minecraft.world.level.block): a block type with its block tags.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final Set<TagKey<Block>> tags;
    protected BlockState defaultState = new BlockState(this, Map.of());

    @SafeVarargs
    public Block(TagKey<Block>... tags) {
        this.tags = Set.of(tags);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    /** The block entity placed with this block, or null for a block without one. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }
}
