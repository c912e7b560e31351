// Stand-in for Minecraft 1.20.1's Items (net.minecraft.world.item): a few vanilla items with their usual ids and tags.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers four vanilla items under the minecraft namespace when the class first loads, unlike
 * Minecraft's Items, which declares every vanilla item.
 */
public final class Items {
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE,
            List.of(tag("minecraft", "stone_crafting_materials"), tag("minecraft", "stone_tool_materials"))));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, List.of(tag("minecraft", "dirt"))));
    public static final Item IRON_INGOT = register("iron_ingot",
            new Item(List.of(tag("forge", "ingots"), tag("forge", "ingots/iron")), null));
    public static final Item BREAD = register("bread", new Item(List.of(), new FoodProperties()));

    private Items() {}

    private static TagKey<Item> tag(String namespace, String path) {
        return new TagKey<>(new ResourceLocation(namespace, path));
    }

    private static Item register(String path, Item item) {
        return ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", path), item);
    }
}
