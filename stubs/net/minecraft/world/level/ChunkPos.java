// Stand-in for Minecraft 1.20.1's ChunkPos (net.minecraft.world.level), with the runtime (SRG) names the mod calls.
package net.minecraft.world.level;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** rangeClosed: every chunk of the square of the given radius around the centre. */
    public static Stream<ChunkPos> m_45596_(ChunkPos centre, int radius) {
        return IntStream.rangeClosed(-radius, radius).boxed().flatMap(dx -> IntStream.rangeClosed(-radius, radius)
                .mapToObj(dz -> new ChunkPos(centre.f_45578_ + dx, centre.f_45579_ + dz)));
    }
}
