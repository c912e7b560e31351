// Stand-in for the host mod's TransportItemsBetweenContainers (com.github.smallinger.copperagebackport.entity.ai
// .behavior), the copper golem's sorting behaviour. The mod's mixins name these members, so their signatures are kept.
package com.github.smallinger.copperagebackport.entity.ai.behavior;

import com.github.smallinger.copperagebackport.config.CommonConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TransportItemsBetweenContainers {
    private static final int HORIZONTAL_SEARCH_DISTANCE = 32;
    private static final int VERTICAL_SEARCH_DISTANCE = 8;
    private static final double INTERACTION_RANGE_SQR = 4.0;

    private final Predicate<BlockState> sourceBlockType;
    private final Predicate<BlockState> destinationBlockType;
    private TransportItemTarget target;

    public TransportItemsBetweenContainers(Predicate<BlockState> sourceBlockType,
            Predicate<BlockState> destinationBlockType) {
        this.sourceBlockType = sourceBlockType;
        this.destinationBlockType = destinationBlockType;
    }

    /** One tick: find a target and walk to it, then pick up from it or put down into it. */
    public void tick(ServerLevel level, PathfinderMob mob) {
        Brain brain = mob.m_6274_();
        if (brain.getMemory(MemoryModuleType.TRANSPORT_ITEMS_COOLDOWN_TICKS).isPresent()) return;
        if (!hasValidTarget(level, mob)) {
            if (target != null) stopTargetingCurrentTarget(mob);
            Optional<TransportItemTarget> next = getTransportTarget(level, mob);
            if (next.isEmpty()) {
                enterCooldownAfterNoMatchingTargetFound(mob);
                return;
            }
            target = next.get();
            brain.setMemory(MemoryModuleType.f_26370_, target.pos());
            Set<GlobalPos> visited = new HashSet<>(getVisitedPositions(mob));
            visited.add(new GlobalPos(level.dimension(), target.pos()));
            brain.setMemory(MemoryModuleType.VISITED_BLOCK_POSITIONS, visited);
        }
        // Items move on the first tick in range, with no stop at the container, unlike the real
        // behaviour, which waits at an opened container before taking or leaving items.
        if (target.pos().m_203193_(mob.m_20182_()) > INTERACTION_RANGE_SQR) return;
        boolean emptyHand = mob.m_21205_().m_41619_();
        if (emptyHand && !target.container().m_7983_()) {
            pickUpItems(mob, target.container());
        } else if (!emptyHand && matchesLeavingItemsRequirement(mob, target.container())) {
            putDownItem(mob, target.container());
        } else {
            stopTargetingCurrentTarget(mob);
        }
    }

    /** The nearest chest or barrel in loaded chunks that isTargetValidToPick accepts. */
    private Optional<TransportItemTarget> getTransportTarget(ServerLevel level, PathfinderMob mob) {
        AABB area = getTargetSearchArea(mob);
        Set<GlobalPos> visited = getVisitedPositions(mob);
        Set<GlobalPos> unreachable = getUnreachablePositions(mob);
        int chunkRadius = Math.floorDiv(getHorizontalSearchDistance(mob), 16) + 1;
        TransportItemTarget nearest = null;
        for (ChunkPos chunkPos : ChunkPos.m_45596_(new ChunkPos(mob.m_20183_()), chunkRadius).toList()) {
            LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
            if (chunk == null) continue;
            for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                if (!(blockEntity instanceof ChestBlockEntity || blockEntity instanceof BarrelBlockEntity)) continue;
                TransportItemTarget candidate = isTargetValidToPick(mob, level, blockEntity, visited, unreachable, area);
                if (candidate != null && (nearest == null
                        || candidate.pos().m_203193_(mob.m_20182_()) < nearest.pos().m_203193_(mob.m_20182_()))) {
                    nearest = candidate;
                }
            }
        }
        return Optional.ofNullable(nearest);
    }

    private TransportItemTarget isTargetValidToPick(PathfinderMob mob, Level level, BlockEntity blockEntity,
            Set<GlobalPos> visited, Set<GlobalPos> unreachable, AABB area) {
        BlockPos pos = blockEntity.m_58899_();
        if (!area.m_82393_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) return null;
        TransportItemTarget candidate = TransportItemTarget.tryCreatePossibleTarget(blockEntity, level);
        if (candidate == null || !isWantedBlock(mob, candidate.state())
                || isPositionAlreadyVisited(visited, unreachable, candidate, level) || isContainerLocked(candidate)) {
            return null;
        }
        return candidate;
    }

    private boolean hasValidTarget(Level level, PathfinderMob mob) {
        return target != null && isWantedBlock(mob, target.state())
                && level.getBlockEntity(target.pos()) == target.blockEntity();
    }

    private boolean isWantedBlock(PathfinderMob mob, BlockState state) {
        return mob.m_21205_().m_41619_() ? sourceBlockType.test(state) : destinationBlockType.test(state);
    }

    private boolean isContainerLocked(TransportItemTarget target) {
        // Always false in this stub, unlike the real behaviour, which skips locked containers.
        return false;
    }

    /** Either half of a double chest counts as the whole chest. */
    private boolean isPositionAlreadyVisited(Set<GlobalPos> visited, Set<GlobalPos> unreachable,
            TransportItemTarget target, Level level) {
        List<BlockPos> halves = target.state().m_60734_() instanceof ChestBlock
                && target.state().m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE
                ? List.of(target.pos(), getConnectedChestPos(target.pos(), target.state()))
                : List.of(target.pos());
        return halves.stream().map(half -> new GlobalPos(level.dimension(), half))
                .anyMatch(pos -> visited.contains(pos) || unreachable.contains(pos));
    }

    /** The other half of a double chest. */
    private BlockPos getConnectedChestPos(BlockPos pos, BlockState state) {
        return pos.relative(ChestBlock.getConnectedDirection(state));
    }

    private AABB getTargetSearchArea(PathfinderMob mob) {
        Vec3 at = mob.m_20182_();
        int horizontal = getHorizontalSearchDistance(mob);
        return new AABB(at.x() - horizontal, at.y() - VERTICAL_SEARCH_DISTANCE, at.z() - horizontal,
                at.x() + horizontal, at.y() + VERTICAL_SEARCH_DISTANCE, at.z() + horizontal);
    }

    private int getHorizontalSearchDistance(PathfinderMob mob) {
        return HORIZONTAL_SEARCH_DISTANCE;
    }

    private static Set<GlobalPos> getVisitedPositions(PathfinderMob mob) {
        return mob.m_6274_().getMemory(MemoryModuleType.VISITED_BLOCK_POSITIONS).orElse(Set.of());
    }

    private static Set<GlobalPos> getUnreachablePositions(PathfinderMob mob) {
        // Nothing in this stub ever adds to this set, so no target is ruled unreachable. The real
        // behaviour records targets it cannot path to.
        return mob.m_6274_().getMemory(MemoryModuleType.UNREACHABLE_TRANSPORT_BLOCK_POSITIONS).orElse(Set.of());
    }

    /** The container is empty or already holds the carried item. */
    private static boolean matchesLeavingItemsRequirement(PathfinderMob mob, Container container) {
        if (container.m_7983_()) return true;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (ItemStack.m_150942_(container.m_8020_(slot), mob.m_21205_())) return true;
        }
        return false;
    }

    /** Takes up to one transport load from the first non-empty slot into the main hand. */
    private void pickUpItems(PathfinderMob mob, Container container) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) continue;
            mob.m_8061_(EquipmentSlot.MAINHAND, container.m_7407_(slot, CommonConfig.golemTransportStackSize()));
            mob.m_21508_(EquipmentSlot.MAINHAND);
            container.m_6596_();
            clearMemoriesAfterMatchingTargetFound(mob);
            return;
        }
    }

    /** Merges the carried stack into stacks of the same item, then into empty slots. */
    private void putDownItem(PathfinderMob mob, Container container) {
        ItemStack carried = mob.m_21205_();
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < container.m_6643_() && !carried.m_41619_(); slot++) {
                ItemStack stack = container.m_8020_(slot);
                if (pass == 0 && !stack.m_41619_() && ItemStack.m_150942_(stack, carried)) {
                    int moved = Math.min(carried.m_41613_(), stack.m_41741_() - stack.m_41613_());
                    stack.setCount(stack.m_41613_() + moved);
                    carried.setCount(carried.m_41613_() - moved);
                } else if (pass == 1 && stack.m_41619_()) {
                    container.m_6836_(slot, carried.split(carried.m_41613_()));
                }
            }
        }
        container.m_6596_();
        if (carried.m_41619_()) {
            mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            clearMemoriesAfterMatchingTargetFound(mob);
        } else {
            stopTargetingCurrentTarget(mob);
        }
    }

    private void stopTargetingCurrentTarget(PathfinderMob mob) {
        target = null;
        mob.m_21573_().m_26573_();
        mob.m_6274_().eraseMemory(MemoryModuleType.f_26370_);
    }

    private void clearMemoriesAfterMatchingTargetFound(PathfinderMob mob) {
        stopTargetingCurrentTarget(mob);
        mob.m_6274_().eraseMemory(MemoryModuleType.VISITED_BLOCK_POSITIONS);
        mob.m_6274_().eraseMemory(MemoryModuleType.UNREACHABLE_TRANSPORT_BLOCK_POSITIONS);
    }

    /** Waits before the next search; every container may be tried again after it. */
    private void enterCooldownAfterNoMatchingTargetFound(PathfinderMob mob) {
        mob.m_6274_().setMemory(MemoryModuleType.TRANSPORT_ITEMS_COOLDOWN_TICKS, 140);
        mob.m_6274_().eraseMemory(MemoryModuleType.VISITED_BLOCK_POSITIONS);
        mob.m_6274_().eraseMemory(MemoryModuleType.UNREACHABLE_TRANSPORT_BLOCK_POSITIONS);
    }

    public record TransportItemTarget(BlockPos pos, Container container, BlockEntity blockEntity, BlockState state) {

        /** The chest's container (both halves for a double chest), or the block entity if it is one; else null. */
        public static TransportItemTarget tryCreatePossibleTarget(BlockEntity blockEntity, Level level) {
            BlockPos pos = blockEntity.m_58899_();
            BlockState state = blockEntity.m_58900_();
            Container container = blockEntity instanceof ChestBlockEntity && state.m_60734_() instanceof ChestBlock
                    ? ChestBlock.getContainer(state, level, pos)
                    : blockEntity instanceof Container own ? own : null;
            return container == null ? null : new TransportItemTarget(pos, container, blockEntity, state);
        }

        public static TransportItemTarget tryCreatePossibleTarget(BlockPos pos, Level level) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            return blockEntity == null ? null : tryCreatePossibleTarget(blockEntity, level);
        }
    }
}
