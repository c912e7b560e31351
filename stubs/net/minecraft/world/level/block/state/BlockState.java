// Stand-in for Minecraft 1.20.1's BlockState (net.minecraft.world.level.block.state): a block with property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        // A missing property gives null here; Minecraft throws.
        return (T) values.get(property);
    }

    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        Map<Property<?>, Object> changed = new HashMap<>(values);
        // Minecraft throws for a property the block lacks; this accepts any.
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    /** is: whether the block carries the tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.hasTag(tag);
    }
}
