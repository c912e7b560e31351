/*
 * Drives golems tick by tick in a HostWorld level and checks how the mod changes the host's
 * transport behaviour. It watches three things: the golem's walk-target memory, its main hand and
 * its position. Covered are idle sorters being held near where they stopped, targets dropped after
 * a mode change, the wait after an empty search, picks that follow the plan made at search time,
 * and stacks that no container holds yet. JUnit builds a new instance, and with it a new
 * HostWorld, for every test, so no containers carry over between tests.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.HostWorld.contents;
import static com.example.coppergolemsmartsorter.HostWorld.tickUntilIdle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GolemBehaviourTest {
    private static final BlockPos FAR = new BlockPos(20, 64, 0);

    private final HostWorld world = new HostWorld();

    /**
     * Reads the f_26370_ memory. The host behaviour sets it to its target's position, and the
     * entity erases it once its navigation tick reports done, so an empty result means the golem
     * has nowhere to walk.
     */
    private static Optional<BlockPos> walkTarget(CopperGolemEntity golem) {
        return golem.m_6274_().getMemory(MemoryModuleType.f_26370_);
    }

    @Test
    void anIdleSorterIsHeldNearWhereItWentIdleWhileANormalGolemWalksOn() {
        CopperGolemEntity sorter = world.golem(0.5, 64, 0.5);
        world.cycleTo(sorter, SorterModeManager.CATEGORY);
        CopperGolemEntity smart = world.golem(0.5, 64, 0.5);
        world.cycleTo(smart, SorterModeManager.SMART);
        CopperGolemEntity normal = world.golem(0.5, 64, 0.5);
        for (CopperGolemEntity golem : new CopperGolemEntity[] {sorter, smart, normal}) {
            // This first tick searches a level with no containers, so each golem goes idle where
            // it stands before the far walk target is set.
            golem.m_8119_();
            golem.m_6274_().setMemory(MemoryModuleType.f_26370_, FAR);
            // The 100 ticks are enough for the normal golem to cover the 19.5 blocks along x from
            // 0.5 to FAR.
            for (int tick = 0; tick < 100; tick++) {
                golem.m_8119_();
            }
        }

        for (CopperGolemEntity held : new CopperGolemEntity[] {sorter, smart}) {
            Vec3 at = held.m_20182_();
            // Only x and z count, measured from the point where the sorter went idle.
            double distance = Math.sqrt(Math.pow(at.x() - 0.5, 2) + Math.pow(at.z() - 0.5, 2));
            assertTrue(distance >= 4.0 && distance < 5.0, "the idle sorter stopped " + distance + " blocks away");
            // An empty walk target shows the sorter was stopped, not still walking toward FAR.
            assertEquals(Optional.empty(), walkTarget(held));
        }
        // The normal golem, which nothing holds back, ends on the far block itself.
        assertEquals(FAR, normal.m_20183_());
    }

    @Test
    void aModeChangeOnTheWayDropsTheTargetChosenUnderTheOldMode() {
        Container copper = world.copperChest(10, 0, new ItemStack(Items.DIRT, 4));
        // No other container holds dirt, and the test expects both containers untouched once the
        // golem is back in NORMAL.
        Container chest = world.chest(-5, 0, new ItemStack(Items.STONE, 1));
        CopperGolemEntity golem = world.golem(0.5, 64, 0.5);
        world.cycleTo(golem, SorterModeManager.SMART);
        // In this setup four ticks are enough for the smart golem to pick the copper chest as its
        // walk target while still on its way there.
        for (int tick = 0; tick < 4; tick++) {
            golem.m_8119_();
        }
        assertEquals(Optional.of(new BlockPos(10, 64, 0)), walkTarget(golem));

        world.cycleTo(golem, SorterModeManager.NORMAL);
        tickUntilIdle(golem);

        assertEquals(Map.of("minecraft:dirt", 4), contents(copper));
        assertEquals(Map.of("minecraft:stone", 1), contents(chest));
        // An x below 9 means it never came near the chest at x 10, which the host only acts on
        // within a squared distance of 4.
        assertTrue(golem.m_20182_().x() < 9, "the golem walked on to the copper chest");
    }

    @Test
    void afterASearchThatFindsNothingTheGolemSearchesAgainAfter40Ticks() {
        CopperGolemEntity golem = world.golem(0.5, 64, 0.5);
        golem.m_8119_();
        // Containers appear only after the first tick, so that tick's search finds nothing and
        // starts the cooldown.
        world.copperChest(3, 0, new ItemStack(Items.STONE, 2));
        world.chest(-3, 0, new ItemStack(Items.STONE, 1));

        // The entity counts the cooldown down before the behaviour runs. A cooldown of 40 set on
        // the first tick is therefore erased at the start of the 40th tick after it, so these 39
        // ticks must not search.
        for (int tick = 1; tick < 40; tick++) {
            golem.m_8119_();
        }
        assertFalse(walkTarget(golem).isPresent(), "the golem searched before its cooldown ended");
        golem.m_8119_();
        // For an empty hand only the copper chest is a source; the chest at -3 only takes
        // deliveries.
        assertEquals(Optional.of(new BlockPos(3, 64, 0)), walkTarget(golem));
    }

    @Test
    void theRouterTakesThePlannedStackEvenWhenTheSourceWasShuffledAfterPlanning() {
        // At planning time bread sits in slot 0 and stone in slot 1; the two empty chests give the
        // sorter somewhere to put either.
        Container copper = world.copperChest(10, 0, new ItemStack(Items.BREAD, 5), new ItemStack(Items.STONE, 3));
        world.chest(-3, 0);
        world.chest(-6, 0);
        CopperGolemEntity golem = world.golem(0.5, 64, 0.5);
        world.cycleTo(golem, SorterModeManager.CATEGORY);
        golem.m_8119_();
        assertEquals(Optional.of(new BlockPos(10, 64, 0)), walkTarget(golem));

        // Swapping slots 0 and 1 puts stone first. The host's pickUpItems takes from the first
        // non-empty slot, so it alone would take stone.
        ItemStack first = copper.m_8020_(0);
        copper.m_6836_(0, copper.m_8020_(1));
        copper.m_6836_(1, first);
        // This loop has no tick limit; it ends on the first tick the main hand holds something.
        while (golem.m_21205_().m_41619_()) {
            golem.m_8119_();
        }

        // Five is the whole bread stack, under the load of 16 from CommonConfig.
        assertEquals("5 minecraft:bread", String.valueOf(golem.m_21205_()));
    }

    @Test
    void aSmartSorterPutsAStackNoContainerHoldsIntoOneWithRoomBesideOtherItems() {
        Container copper = world.copperChest(2, 0, new ItemStack(Items.DIRT, 5));
        // The chest at 6 is neither empty nor holding dirt, so the host's put-down check alone
        // would refuse the dirt.
        Container chest = world.chest(6, 0, new ItemStack(Items.STONE, 1));
        CopperGolemEntity golem = world.golem(0.5, 64, 0.5);
        world.cycleTo(golem, SorterModeManager.SMART);

        tickUntilIdle(golem);

        assertEquals(Map.of(), contents(copper));
        assertEquals(Map.of("minecraft:stone", 1, "minecraft:dirt", 5), contents(chest));
    }
}
