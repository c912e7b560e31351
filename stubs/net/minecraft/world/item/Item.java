// Stand-in for Minecraft 1.20.1's Item (net.minecraft.world.item): an item type with its item tags and, for food,
// its food properties.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    private final Holder.Reference<Item> holder;
    private final FoodProperties food;

    public Item(List<TagKey<Item>> tags, FoodProperties food) {
        this.holder = new Holder.Reference<>(tags);
        this.food = food;
    }

    /** builtInRegistryHolder */
    public Holder.Reference<Item> m_204114_() {
        return holder;
    }

    /** getFoodProperties: null for anything that is not food. */
    public FoodProperties m_41473_() {
        return food;
    }

    /** The item's registry id. */
    @Override
    public String toString() {
        // This gives namespace:path, or "null" when unregistered, where Minecraft's Item.toString
        // gives the path alone.
        return String.valueOf(ForgeRegistries.ITEMS.getKey(this));
    }
}
