/*
 * Checks LogicalContainerKey.canonical against a real host behaviour. The level holds a LEFT and
 * RIGHT chest pair side by side along x and a single chest. Each position is turned into a
 * TransportItemTarget the way the behaviour builds them, then keyed by canonical.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers.TransportItemTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import org.junit.jupiter.api.Test;

class LogicalContainerKeyTest {

    @Test
    void bothHalvesOfADoubleChestShareTheLowerHalfsKeyAndASingleChestKeepsItsOwn() {
        ServerLevel level = new ServerLevel();
        BlockState left = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.f_51479_, ChestType.LEFT);
        level.setBlock(new BlockPos(3, 64, 0), left);
        level.setBlock(new BlockPos(4, 64, 0), left.setValue(ChestBlock.f_51479_, ChestType.RIGHT));
        level.setBlock(new BlockPos(8, 64, 0), Blocks.CHEST.defaultBlockState());
        // The two predicates are never consulted. canonical only calls the behaviour's
        // getConnectedChestPos, found by reflection on the instance's own class.
        TransportItemsBetweenContainers behaviour = new TransportItemsBetweenContainers(state -> true, state -> true);

        assertEquals("BlockPos{x=3, y=64, z=0}", key(behaviour, level, new BlockPos(3, 64, 0)));
        // The half at x 4 finds its partner at x 3, which ORDER sorts first, so it returns that
        // position's string. The half at x 3 finds x 4, so it keeps the key it was given.
        assertEquals("BlockPos{x=3, y=64, z=0}", key(behaviour, level, new BlockPos(4, 64, 0)));
        assertEquals("BlockPos{x=8, y=64, z=0}", key(behaviour, level, new BlockPos(8, 64, 0)));
    }

    private static String key(TransportItemsBetweenContainers behaviour, ServerLevel level, BlockPos pos) {
        TransportItemTarget target = TransportItemTarget.tryCreatePossibleTarget(pos, level);
        // The key passed in is String.valueOf(pos), the same form canonical builds for the lower
        // half, so both halves print alike.
        return LogicalContainerKey.canonical(behaviour, target, String.valueOf(pos));
    }
}
