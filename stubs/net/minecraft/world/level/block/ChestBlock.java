// Stand-in for Minecraft 1.20.1's ChestBlock (net.minecraft.world.level.block): single and double chests.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block {
    /** TYPE */
    public static final EnumProperty<ChestType> f_51479_ = new EnumProperty<>();
    public static final EnumProperty<Direction> FACING = new EnumProperty<>();

    @SafeVarargs
    public ChestBlock(TagKey<Block>... tags) {
        super(tags);
        defaultState = defaultState.setValue(f_51479_, ChestType.SINGLE).setValue(FACING, Direction.NORTH);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /** The side on which the other half of a double chest stands. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.m_61143_(FACING);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** The chest's container: both halves, in the same order from either, for a double chest. */
    public static Container getContainer(BlockState state, Level level, BlockPos pos) {
        ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(pos);
        ChestType type = state.m_61143_(f_51479_);
        // Minecraft also requires the neighbour to be the same block facing the same way. This
        // stub only checks that the neighbour holds a chest entity whose type differs.
        if (type == ChestType.SINGLE
                || !(level.getBlockEntity(pos.relative(getConnectedDirection(state))) instanceof ChestBlockEntity other)
                || other.m_58900_().m_61143_(f_51479_) == type) {
            return chest;
        }
        return type == ChestType.RIGHT ? new CompoundContainer(chest, other) : new CompoundContainer(other, chest);
    }
}
