package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.smallinger.copperagebackport.ModBlocks;
import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The host's part in the tests: a stand-in level with containers, copper golems and a player holding shift.
 */
final class HostWorld {
    static {
        // Forge constructs the mod once, when it loads it.
        new CopperGolemSmartSorter();
    }

    final ServerLevel level = new ServerLevel();
    final ServerPlayer player = new ServerPlayer(level);

    HostWorld() {
        // Shift is held from the start, so every interactOn from this player is a shift +
        // right-click that cycles the mode.
        player.setShiftKeyDown(true);
    }

    CopperGolemEntity golem(double x, double y, double z) {
        CopperGolemEntity golem = new CopperGolemEntity(level);
        golem.setPos(x, y, z);
        return golem;
    }

    /** Shift + right-clicks the golem with the main hand until it is in the mode. */
    void cycleTo(CopperGolemEntity golem, int mode) {
        // Each click moves the mode one step through a cycle of four. A golem already in the mode
        // takes no click.
        while (SorterModeManager.getMode(golem) != mode) {
            player.interactOn(golem, InteractionHand.MAIN_HAND);
        }
    }

    Container copperChest(int x, int z, ItemStack... stacks) {
        return place(ModBlocks.COPPER_CHEST.defaultBlockState(), x, z, stacks);
    }

    Container chest(int x, int z, ItemStack... stacks) {
        return place(Blocks.CHEST.defaultBlockState(), x, z, stacks);
    }

    Container barrel(int x, int z, ItemStack... stacks) {
        return place(Blocks.BARREL.defaultBlockState(), x, z, stacks);
    }

    /** Places the block at height 64 and fills its container's first slots. */
    Container place(BlockState state, int x, int z, ItemStack... stacks) {
        BlockPos pos = new BlockPos(x, 64, z);
        level.setBlock(pos, state);
        // Only chests, copper chests and barrels are placed here, and all of their block entities
        // are Containers.
        Container container = (Container) level.getBlockEntity(pos);
        for (int slot = 0; slot < stacks.length; slot++) {
            container.m_6836_(slot, stacks[slot]);
        }
        return container;
    }

    /**
     * Ticks the golem until, with an empty hand, three searches in a row found nothing to do.
     */
    static void tickUntilIdle(CopperGolemEntity golem) {
        int idleSearches = 0;
        // The 20,000-tick cap ends the loop, so a golem that never idles fails the assertion below
        // instead of running forever.
        for (int tick = 0; tick < 20_000 && idleSearches < 3; tick++) {
            int cooldownBefore = cooldown(golem);
            golem.m_8119_();
            if (!golem.m_21205_().m_41619_()) {
                idleSearches = 0;
            } else if (cooldown(golem) > cooldownBefore) {
                idleSearches++;
            }
        }
        assertEquals(3, idleSearches, "the golem never went idle");
    }

    static int cooldown(CopperGolemEntity golem) {
        // An absent memory reads as 0, so the first cooldown after none counts as a rise.
        return golem.m_6274_().getMemory(MemoryModuleType.TRANSPORT_ITEMS_COOLDOWN_TICKS).orElse(0);
    }

    /** The container's items and their counts, such as {minecraft:stone=6}. */
    static Map<String, Integer> contents(Container container) {
        // Counts from several slots are summed, so stone 3 and stone 3 give {minecraft:stone=6}.
        // The TreeMap prints in item order.
        Map<String, Integer> counts = new TreeMap<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_()) {
                counts.merge(String.valueOf(stack.m_41720_()), stack.m_41613_(), Integer::sum);
            }
        }
        return counts;
    }
}
