// Stand-in for Minecraft 1.20.1's Level (net.minecraft.world.level): block states and block entities by position,
// kept per chunk.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class Level {
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public String dimension() {
        // This is always the overworld as a string, where Minecraft's dimension() gives a
        // ResourceKey of the level.
        return "minecraft:overworld";
    }

    /** getBlockState: air where nothing stands. */
    public BlockState m_8055_(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Places the block and, for a block that has one, a new block entity. */
    public void setBlock(BlockPos pos, BlockState state) {
        states.put(pos, state);
        ChunkPos chunkPos = new ChunkPos(pos);
        Map<BlockPos, BlockEntity> blockEntities = chunks.computeIfAbsent(
                chunkKey(chunkPos.f_45578_, chunkPos.f_45579_), key -> new LevelChunk()).m_62954_();
        BlockEntity blockEntity = state.m_60734_().newBlockEntity(pos, state);
        if (blockEntity == null) {
            blockEntities.remove(pos);
        } else {
            blockEntities.put(pos, blockEntity);
        }
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        ChunkPos chunkPos = new ChunkPos(pos);
        // This is null for a chunk where nothing was placed, where Minecraft's server level loads
        // the chunk instead.
        LevelChunk chunk = loadedChunk(chunkPos.f_45578_, chunkPos.f_45579_);
        return chunk == null ? null : chunk.m_62954_().get(pos);
    }

    /** The chunk at these chunk coordinates, or null where nothing was ever placed. */
    public LevelChunk loadedChunk(int x, int z) {
        return chunks.get(chunkKey(x, z));
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
