// Stand-in for Forge 1.20.1's ForgeRegistry (net.minecraftforge.registries): ids of registered objects.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> {
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    public <T extends V> T register(ResourceLocation id, T value) {
        // Unlike Forge, a reused id is not rejected here.
        keys.put(value, id);
        return value;
    }

    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }
}
