package com.example.coppergolemsmartsorter;

import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers.TransportItemTarget;

import java.lang.reflect.Method;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Gives every target of one logical container the same router key: both halves of a double chest share the key of
 * the lower half.
 */
public final class LogicalContainerKey {
    /** Lower means by x, then y, then z, as the consolidation search orders double chest halves. */
    private static final Comparator<BlockPos> ORDER = Comparator.comparingInt(BlockPos::m_123341_)
            .thenComparingInt(BlockPos::m_123342_)
            .thenComparingInt(BlockPos::m_123343_);

    private LogicalContainerKey() {}

    /**
     * For either half of a double chest, the key of the lower half in the form targetKey gives; for any other target,
     * the key it was given. The other half comes from the behaviour's own getConnectedChestPos.
     */
    public static String canonical(Object manager, Object target, String key) {
        // Only a ChestBlock whose chest type is not SINGLE has a second half. The chest type is
        // read only after the block check has passed.
        if (!(target instanceof TransportItemTarget chest)
                || !(chest.blockEntity() instanceof ChestBlockEntity)
                || !(chest.state().m_60734_() instanceof ChestBlock)
                || chest.state().m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
            return key;
        }
        try {
            // getConnectedChestPos is private, hence setAccessible. getDeclaredMethod searches
            // only the manager's own class, so a subclass of the behaviour falls through to the
            // given key.
            Method connected = manager.getClass().getDeclaredMethod("getConnectedChestPos", BlockPos.class, BlockState.class);
            connected.setAccessible(true);
            // Example: for the half at (4, 64, 0) the other half is (3, 64, 0), which is lower, so
            // the result is "BlockPos{x=3, y=64, z=0}".
            BlockPos other = (BlockPos) connected.invoke(manager, chest.pos(), chest.state());
            // The lower half keeps its own key, which targetKey already made from its position.
            return other != null && ORDER.compare(other, chest.pos()) < 0 ? String.valueOf(other) : key;
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, including one thrown inside the method, leaves each half
            // with its own key.
            return key;
        }
    }
}
