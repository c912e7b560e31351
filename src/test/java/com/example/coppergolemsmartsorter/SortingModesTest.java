/*
 * Runs each sorting mode until the golem is idle in a HostWorld level, then checks where every
 * item ended up, counting by item id through HostWorld.contents. Three extra items are registered
 * once when the class loads. Two sit in another namespace for the Mod Sorter, and an iron block
 * carries two forge storage-block tags for the category checks. Some tests build further HostWorld
 * levels, so each layout starts with only its own containers. holderOf turns "gathered in one
 * place" into an assertion that exactly one container holds the item.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.HostWorld.contents;
import static com.example.coppergolemsmartsorter.HostWorld.tickUntilIdle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class SortingModesTest {
    /**
     * Registered under othermod, so the Mod Sorter sees a second namespace beside minecraft.
     */
    private static final Item GEAR = ForgeRegistries.ITEMS.register(new ResourceLocation("othermod", "gear"),
            new Item(List.of(), null));
    private static final Item COG = ForgeRegistries.ITEMS.register(new ResourceLocation("othermod", "cog"),
            new Item(List.of(), null));
    /**
     * Registered as minecraft:iron_block, so its id shares a namespace with dirt and stone while
     * its tags mark a storage block.
     */
    private static final Item IRON_BLOCK = ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", "iron_block"),
            new BlockItem(new Block(), List.of(new TagKey<>(new ResourceLocation("forge", "storage_blocks")),
                    new TagKey<>(new ResourceLocation("forge", "storage_blocks/iron")))));

    private final HostWorld world = new HostWorld();

    private static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }

    @Test
    void normalMovesAStackOnlyToAContainerThatAlreadyHoldsIt() {
        Container copper = world.copperChest(2, 0, stack(Items.STONE, 5), stack(Items.DIRT, 2));
        Container a = world.chest(6, 0, stack(Items.STONE, 1));
        // Chest b is empty, which the host's put-down check would accept.
        Container b = world.chest(-4, 0);
        CopperGolemEntity golem = world.golem(0.5, 64, 0.5);

        tickUntilIdle(golem);

        // Only stone, already held by a, moves: 1 + 5 = 6. The dirt stays in the copper chest, and
        // b stays empty.
        assertEquals(Map.of("minecraft:stone", 6), contents(a));
        assertEquals(Map.of("minecraft:dirt", 2), contents(copper));
        assertEquals(Map.of(), contents(b));
    }

    @Test
    void smartSorterJoinsTheLargestStockElseTheNearestRoomAndMergesLeftovers() {
        Container copper = world.copperChest(2, 0, stack(Items.IRON_INGOT, 10), stack(Items.DIRT, 5));
        Container a = world.chest(12, 0, stack(Items.IRON_INGOT, 3));
        // Iron has stock only in chest a, 10 blocks past the copper chest. Dirt has none, and the
        // empty barrel 2 blocks from the copper chest is the nearest room.
        Container barrel = world.barrel(4, 0);
        CopperGolemEntity golem = world.golem(0.5, 64, 0.5);
        world.cycleTo(golem, SorterModeManager.SMART);

        tickUntilIdle(golem);

        assertEquals(Map.of(), contents(copper));
        // 10 + 3 = 13: the ingots go to the far stock, not to the nearer empty barrel.
        assertEquals(Map.of("minecraft:iron_ingot", 13), contents(a));
        assertEquals(Map.of("minecraft:dirt", 5), contents(barrel));

        HostWorld consolidation = new HostWorld();
        Container stock = consolidation.chest(6, 0, stack(Items.IRON_INGOT, 40));
        Container leftovers = consolidation.barrel(-6, 0, stack(Items.IRON_INGOT, 3));
        CopperGolemEntity merger = consolidation.golem(0.5, 64, 0.5);
        consolidation.cycleTo(merger, SorterModeManager.SMART);

        tickUntilIdle(merger);

        // There is no copper chest in this layout, so the 3 ingots can only come out of the
        // barrel, merged into the larger stock: 40 + 3 = 43.
        assertEquals(Map.of("minecraft:iron_ingot", 43), contents(stock));
        assertEquals(Map.of(), contents(leftovers));

        // A full container is no donor for a smaller stock with room.
        HostWorld full = new HostWorld();
        ItemStack[] ingots = new ItemStack[27];
        // 27 stacks of 64, 1728 ingots, fill every slot of a single chest.
        Arrays.setAll(ingots, slot -> stack(Items.IRON_INGOT, 64));
        Container fullStock = full.chest(6, 0, ingots);
        Container room = full.barrel(-6, 0, stack(Items.IRON_INGOT, 3));
        CopperGolemEntity keeper = full.golem(0.5, 64, 0.5);
        full.cycleTo(keeper, SorterModeManager.SMART);

        tickUntilIdle(keeper);

        assertEquals(Map.of("minecraft:iron_ingot", 27 * 64), contents(fullStock));
        // Both counts stay as placed: the chest has no room for the barrel's 3 ingots, so they are
        // not merged either.
        assertEquals(Map.of("minecraft:iron_ingot", 3), contents(room));
    }

    @Test
    void categorySorterGathersEachCategoryGroupInItsOwnHome() {
        Container copper = world.copperChest(0, 4, stack(Items.STONE, 10), stack(Items.IRON_INGOT, 8),
                stack(Items.BREAD, 6), stack(Items.DIRT, 4));
        // blocksHome starts with stone and iron; the four empty chests are where new homes can
        // open.
        Container blocksHome = world.chest(3, 0, stack(Items.STONE, 20), stack(Items.IRON_INGOT, 3));
        List<Container> others = List.of(world.chest(6, 0), world.chest(9, 0), world.chest(-3, 0), world.chest(-6, 0));
        CopperGolemEntity golem = world.golem(0.5, 64, 0.5);
        world.cycleTo(golem, SorterModeManager.CATEGORY);

        tickUntilIdle(golem);

        assertEquals(Map.of(), contents(copper));
        // 10 + 20 = 30 stone. Dirt joins it, while the 3 iron ingots that started here leave.
        assertEquals(Map.of("minecraft:stone", 30, "minecraft:dirt", 4), contents(blocksHome));
        Container ores = holderOf(others, "minecraft:iron_ingot");
        Container food = holderOf(others, "minecraft:bread");
        // 8 ingots from the copper chest plus the 3 taken out of blocksHome.
        assertEquals(Map.of("minecraft:iron_ingot", 11), contents(ores));
        assertEquals(Map.of("minecraft:bread", 6), contents(food));
        // Iron and bread each end up in a different one of the four other chests.
        assertNotEquals(ores, food);

        // A storage block (a block of iron) is a block, not a container like chests.
        HostWorld six = new HostWorld();
        // Six empty chests and no starting stock, so the sorter chooses every home in this layout.
        six.copperChest(0, 4, stack(Items.DIRT, 4), stack(IRON_BLOCK, 2), stack(Items.STONE, 5));
        List<Container> chests = List.of(six.chest(3, 0), six.chest(6, 0), six.chest(9, 0), six.chest(-3, 0),
                six.chest(-6, 0), six.chest(-9, 0));
        CopperGolemEntity sorter = six.golem(0.5, 64, 0.5);
        six.cycleTo(sorter, SorterModeManager.CATEGORY);

        tickUntilIdle(sorter);

        // Dirt and the iron block share one chest while stone gets another. In the first layout,
        // by contrast, dirt joined the stone that was already stocked.
        assertEquals(Map.of("minecraft:dirt", 4, "minecraft:iron_block", 2), contents(holderOf(chests, "minecraft:dirt")));
        assertEquals(Map.of("minecraft:stone", 5), contents(holderOf(chests, "minecraft:stone")));
        // The classifier itself must put dirt and the iron block in the same category.
        assertEquals(StrictCategoryClassifier.classify(stack(Items.DIRT, 1)),
                StrictCategoryClassifier.classify(stack(IRON_BLOCK, 1)));
    }

    @Test
    void modSorterGathersEachNamespaceInOneContainer() {
        Container copper = world.copperChest(0, 4, stack(Items.STONE, 5), stack(GEAR, 3), stack(Items.DIRT, 2),
                stack(COG, 4));
        // Two minecraft items and two othermod items go into three empty chests, so one chest
        // stays spare.
        List<Container> chests = List.of(world.chest(3, 0), world.chest(6, 0), world.chest(-3, 0));
        CopperGolemEntity golem = world.golem(0.5, 64, 0.5);
        world.cycleTo(golem, SorterModeManager.MOD);

        tickUntilIdle(golem);

        assertEquals(Map.of(), contents(copper));
        assertEquals(Map.of("minecraft:stone", 5, "minecraft:dirt", 2),
                contents(holderOf(chests, "minecraft:stone")));
        // Looking up one item of each namespace finds its container, and the expected map shows
        // the other item landed there too.
        assertEquals(Map.of("othermod:gear", 3, "othermod:cog", 4), contents(holderOf(chests, "othermod:gear")));
    }

    /** The one container that holds the item. */
    private static Container holderOf(List<Container> containers, String item) {
        // Each container is read through contents, so one holding the item in several slots still
        // counts once.
        List<Container> holders = containers.stream().filter(c -> contents(c).containsKey(item)).toList();
        // No holder, or more than one, fails with the count in the message.
        assertEquals(1, holders.size(), item + " is spread over " + holders.size() + " containers");
        return holders.get(0);
    }
}
