// Stand-in for Minecraft 1.20.1's CompoundTag (net.minecraft.nbt): named values, with the runtime (SRG) names the mod
// calls.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    /** putInt */
    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    /** getInt: 0 when absent. */
    public int m_128451_(String key) {
        return values.get(key) instanceof Integer value ? value : 0;
    }

    public void putUUID(String key, UUID value) {
        values.put(key, value);
    }

    /**
     * An absent key gives null here, where Minecraft's getUUID throws.
     */
    public UUID getUUID(String key) {
        return (UUID) values.get(key);
    }

    public void put(String key, CompoundTag value) {
        values.put(key, value);
    }

    /** An empty compound when absent. */
    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof CompoundTag tag ? tag.copy() : value));
        return copy;
    }
}
