// Stand-in for Minecraft 1.20.1's MemoryModuleType (net.minecraft.world.entity.ai.memory), holding the walk target and
// the host's transport memories.
package net.minecraft.world.entity.ai.memory;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;

public final class MemoryModuleType<U> {
    /** WALK_TARGET: where the mob walks. */
    public static final MemoryModuleType<BlockPos> f_26370_ = new MemoryModuleType<>();
    public static final MemoryModuleType<Set<GlobalPos>> VISITED_BLOCK_POSITIONS = new MemoryModuleType<>();
    public static final MemoryModuleType<Set<GlobalPos>> UNREACHABLE_TRANSPORT_BLOCK_POSITIONS = new MemoryModuleType<>();
    public static final MemoryModuleType<Integer> TRANSPORT_ITEMS_COOLDOWN_TICKS = new MemoryModuleType<>();
}
