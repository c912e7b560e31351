// Stand-in for Minecraft 1.20.1's Brain (net.minecraft.world.entity.ai): a mob's memories.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        // Any type works here, where Minecraft's Brain throws for a memory type it was not built
        // with.
        return Optional.ofNullable((U) memories.get(type));
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        memories.put(type, value);
    }

    /** The only void one-argument method taking a memory type, as the mod looks it up so. */
    public void eraseMemory(MemoryModuleType<?> type) {
        memories.remove(type);
    }
}
