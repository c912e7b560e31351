// Stand-in for Minecraft 1.20.1's CompoundTag (net.minecraft.nbt): named values, with the runtime (SRG) names the mod
// calls.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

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
}
