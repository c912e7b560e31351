// Stand-in for Minecraft 1.20.1's ServerLevel (net.minecraft.server.level).
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }
}
