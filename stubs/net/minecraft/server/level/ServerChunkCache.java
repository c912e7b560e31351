// Stand-in for Minecraft 1.20.1's ServerChunkCache (net.minecraft.server.level): hands out the level's chunks.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow: the chunk if it is loaded, else null; never loads one. */
    public LevelChunk m_7131_(int x, int z) {
        return level.loadedChunk(x, z);
    }
}
