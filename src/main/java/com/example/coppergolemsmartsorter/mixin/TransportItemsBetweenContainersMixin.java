/*
 * Redirects a copper golem's container-transport behavior toward sorting destinations and stock
 * consolidation whenever the golem's sorter mode is not NORMAL. Target choice starts in
 * chooseTarget. Modes at or above CATEGORY hand the choice to RebalanceRouter. A golem holding an
 * item goes to the non-copper container already holding the most of it. An empty-handed golem
 * picks from the nearest non-empty copper chest or, when none is found, from a small stock that
 * can be merged into a larger one. A chosen donor is kept in three per-instance fields, which
 * isWantedBlock and pickUpItems later read to accept an ordinary container as a source and take
 * only the recorded slot. Candidates come only from block entities of chunks already loaded around
 * the golem.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.RebalanceRouter;
import com.example.coppergolemsmartsorter.SorterIdleControl;
import com.example.coppergolemsmartsorter.SorterModeManager;
import com.example.coppergolemsmartsorter.StructuredPickupCore;
import com.github.smallinger.copperagebackport.ModTags;
import com.github.smallinger.copperagebackport.compat.ModCompat;
import com.github.smallinger.copperagebackport.config.CommonConfig;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers.TransportItemTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransportItemsBetweenContainers.class, remap = false)
public abstract class TransportItemsBetweenContainersMixin {

    /**
     * Set when findConsolidationDonor picks a donor. While it is true, isWantedBlock accepts
     * ordinary containers, and pickUpItems takes the recorded slot instead of running the base
     * pickup.
     */
    @Unique private boolean coppergolemsmartsorter$consolidationPickup;
    /**
     * Donor container chosen for consolidation. pickUpItems acts only when it receives this same
     * instance, compared by identity.
     */
    @Unique private Container coppergolemsmartsorter$consolidationSource;

    /**
     * Shadowed members of the target behavior. Through them, the search area, visited and
     * unreachable bookkeeping, lock check and memory clearing here match those of the base
     * behavior.
     */
    @Shadow protected abstract AABB getTargetSearchArea(PathfinderMob golem);

    @Shadow protected abstract int getHorizontalSearchDistance(PathfinderMob golem);

    @Shadow protected abstract TransportItemTarget isTargetValidToPick(PathfinderMob golem, Level level,
            BlockEntity candidateBE, Set<GlobalPos> visitedPositions, Set<GlobalPos> unreachablePositions,
            AABB searchArea);

    @Shadow protected abstract boolean isPositionAlreadyVisited(Set<GlobalPos> visitedPositions,
            Set<GlobalPos> unreachablePositions, TransportItemTarget target, Level level);

    @Shadow protected abstract boolean isContainerLocked(TransportItemTarget target);

    @Shadow protected abstract BlockPos getConnectedChestPos(BlockPos pos, BlockState state);

    @Shadow protected abstract void clearMemoriesAfterMatchingTargetFound(PathfinderMob golem);

    /**
     * Static shadows bind to the target's own private statics, so the AssertionError body is never
     * run once the mixin is applied.
     */
    @Shadow private static Set<GlobalPos> getVisitedPositions(PathfinderMob golem) {
        throw new AssertionError();
    }

    @Shadow private static Set<GlobalPos> getUnreachablePositions(PathfinderMob golem) {
        throw new AssertionError();
    }

    /**
     * Runs before the base target search. Returning without a value lets the base search run, and
     * setting a return value cancels it.
     */
    @Inject(method = "getTransportTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$chooseTarget(ServerLevel level, PathfinderMob golem,
            CallbackInfoReturnable<Optional<TransportItemTarget>> cir) {
        // NORMAL mode leaves the callback untouched, so the base search runs unchanged.
        if (SorterModeManager.getMode(golem) == SorterModeManager.NORMAL) return;

        ItemStack carried = golem.m_21205_();
        AABB searchArea = getTargetSearchArea(golem);
        Set<GlobalPos> visited = getVisitedPositions(golem);
        Set<GlobalPos> unreachable = getUnreachablePositions(golem);
        // Gathered once and shared by every search below, so all branches see the same candidate
        // set.
        List<BlockEntity> loadedBlockEntities = coppergolemsmartsorter$getLoadedBlockEntities(level, golem);

        // Modes are compared as ordered ints. CATEGORY and every higher mode delegate the whole
        // choice, empty results included, and leave the consolidation fields as they are.
        if (SorterModeManager.getMode(golem) >= SorterModeManager.CATEGORY) {
            Optional<TransportItemTarget> target = (Optional<TransportItemTarget>) RebalanceRouter.choose(this, level, golem,
                    carried, loadedBlockEntities, visited, unreachable, searchArea);
            SorterIdleControl.updateTargetResult(golem, target);
            cir.setReturnValue(target);
            return;
        }

        // When the golem holds an item and no destination fits, the callback is not cancelled, so
        // the base search still runs for that item.
        if (!carried.m_41619_()) {
            // Clears any pending donor so pickUpItems cannot later take from a stale slot.
            coppergolemsmartsorter$resetConsolidation();
            Optional<TransportItemTarget> destination = coppergolemsmartsorter$findBestDestination(
                    level, golem, carried, loadedBlockEntities, visited, unreachable, searchArea);
            if (destination.isPresent()) {
                cir.setReturnValue(destination);
            }
            return;
        }

        coppergolemsmartsorter$resetConsolidation();

        // Set once any copper chest in range still holds items
        boolean found = false;
        TransportItemTarget nearestPickup = null;
        double pickupDistance = Double.MAX_VALUE;
        for (BlockEntity blockEntity : loadedBlockEntities) {
            BlockPos pos = blockEntity.m_58899_();
            // In this branch, only copper chests inside the search area count as pickup sources.
            if (!coppergolemsmartsorter$inside(searchArea, pos)
                    || !coppergolemsmartsorter$isCopperChest(level.m_8055_(pos))) {
                continue;
            }
            TransportItemTarget candidate = TransportItemTarget.tryCreatePossibleTarget(blockEntity, level);
            if (candidate == null) {
                continue;
            }
            // Empty copper chests are skipped before found is set, so they never hold back
            // consolidation.
            if (candidate.container().m_7983_()) {
                continue;
            }
            // Set before validation, so a chest with items still counts even if
            // isTargetValidToPick later rejects it as visited, unreachable or otherwise invalid.
            found = true;
            // The base validation replaces the raw candidate and returns null for a rejected
            // chest.
            candidate = isTargetValidToPick(golem, level, blockEntity, visited, unreachable, searchArea);
            if (candidate == null) {
                continue;
            }
            double distance = candidate.pos().m_203193_(golem.m_20182_());
            // Keeps the nearest valid chest. On equal distance, the chest met first in
            // block-entity order stays.
            if (nearestPickup == null || distance < pickupDistance) {
                nearestPickup = candidate;
                pickupDistance = distance;
            }
        }

        // Any non-empty copper chest in range ends the search here, even one that could not be
        // picked, so the result may be empty. Consolidation therefore waits until every copper
        // chest in range is empty.
        if (found) {
            SorterIdleControl.updateTargetResult(golem, Optional.ofNullable(nearestPickup));
            cir.setReturnValue(Optional.ofNullable(nearestPickup));
            return;
        }

        // Reached only when every copper chest in range is empty. A donor found here also arms the
        // consolidation fields.
        Optional<TransportItemTarget> consolidationDonor = coppergolemsmartsorter$findConsolidationDonor(
                level, golem, loadedBlockEntities, visited, unreachable, searchArea);
        SorterIdleControl.updateTargetResult(golem, consolidationDonor);
        if (consolidationDonor.isPresent()) {
            cir.setReturnValue(consolidationDonor);
            return;
        }

        // Cancels the base search with no target instead of letting it run.
        cir.setReturnValue(Optional.empty());
    }

    /**
     * Slot in the donor container to take from. The value -1 means no slot is recorded, and
     * pickUpItems also rejects a value outside the container's size.
     */
    @Unique
    private int coppergolemsmartsorter$consolidationSlot = -1;

    // Prefers the container already holding the most of the carried item, otherwise the nearest one with space
    @Unique
    private Optional<TransportItemTarget> coppergolemsmartsorter$findBestDestination(
            ServerLevel level, PathfinderMob golem, ItemStack carried,
            List<BlockEntity> loadedBlockEntities, Set<GlobalPos> visited,
            Set<GlobalPos> unreachable, AABB searchArea) {
        // A container with at least one matching item is ranked by that count, higher first, with
        // distance only breaking ties. Example: chest A holds 10 of the item at distance 25 and
        // chest B holds 64 at distance 100; B wins because 64 > 10.
        TransportItemTarget bestMatch = null;
        // Starting at -1 lets the first container with any match win, since its matchingCount is
        // at least 1.
        int bestMatchCount = -1;
        double bestMatchDistance = Double.MAX_VALUE;

        // Fallback for containers with room but no matching item. It is used only when no
        // container with a match was found.
        TransportItemTarget bestEmpty = null;
        double bestEmptyDistance = Double.MAX_VALUE;

        // Canonical keys of containers already ranked, so the two halves of a double chest are
        // scored once.
        Set<BlockPos> evaluatedKeys = new HashSet<>();
        for (BlockEntity blockEntity : loadedBlockEntities) {
            // Copper chests are rejected here, so they serve only as pickup sources, never as
            // destinations.
            if (!coppergolemsmartsorter$isDestinationBlockEntity(blockEntity, level.m_8055_(blockEntity.m_58899_()))) {
                continue;
            }

            TransportItemTarget candidate = coppergolemsmartsorter$destinationCandidate(
                    golem, level, blockEntity, visited, unreachable, searchArea);
            // add returns false for a key already seen, which drops the second half of a double
            // chest.
            if (candidate == null || !evaluatedKeys.add(coppergolemsmartsorter$canonicalKey(candidate))) {
                continue;
            }

            Container container = candidate.container();
            // A container with no empty slot and no non-full matching stack is skipped, however
            // much of the item it already holds.
            if (!coppergolemsmartsorter$canAccept(carried, container)) continue;

            int matchingCount = coppergolemsmartsorter$countMatching(carried, container);
            double distance = candidate.pos().m_203193_(golem.m_20182_());

            if (matchingCount > 0) {
                if (matchingCount > bestMatchCount
                        || matchingCount == bestMatchCount && distance < bestMatchDistance) {
                    bestMatch = candidate;
                    bestMatchCount = matchingCount;
                    bestMatchDistance = distance;
                }
            } else {
                if (distance < bestEmptyDistance) {
                    bestEmpty = candidate;
                    bestEmptyDistance = distance;
                }
            }
        }

        return Optional.ofNullable(bestMatch != null ? bestMatch : bestEmpty);
    }

    // Finds a container holding a smaller share of an item type that another container collects, so it can be merged
    @Unique
    private Optional<TransportItemTarget> coppergolemsmartsorter$findConsolidationDonor(
            ServerLevel level, PathfinderMob golem, List<BlockEntity> loadedBlockEntities, Set<GlobalPos> visited,
            Set<GlobalPos> unreachable, AABB searchArea) {
        // The first two lists are parallel, holding each destination and its canonical key at the
        // same index. The third collects every distinct item type found across all destinations.
        List<TransportItemTarget> destinations = new ArrayList<>();
        List<BlockPos> destinationKeys = new ArrayList<>();
        List<ItemStack> destinationTypes = new ArrayList<>();
        for (BlockEntity blockEntity : loadedBlockEntities) {
            BlockPos pos = blockEntity.m_58899_();
            if (!coppergolemsmartsorter$inside(searchArea, pos)
                    || !coppergolemsmartsorter$isDestinationBlockEntity(blockEntity, level.m_8055_(pos))) continue;
            TransportItemTarget destination = TransportItemTarget.tryCreatePossibleTarget(blockEntity, level);
            if (destination == null
                    || isContainerLocked(destination)
                    || isPositionAlreadyVisited(visited, unreachable, destination, level)) {
                continue;
            }
            BlockPos destinationKey = coppergolemsmartsorter$canonicalKey(destination);
            // Drops the second half of a double chest. A list is used so each key shares its index
            // with its destination.
            if (destinationKeys.contains(destinationKey)) continue;
            destinationKeys.add(destinationKey);
            destinations.add(destination);
            Container destinationContainer = destination.container();
            for (int slot = 0; slot < destinationContainer.m_6643_(); slot++) {
                ItemStack stack = destinationContainer.m_8020_(slot);
                if (stack.m_41619_()) continue;
                boolean known = false;
                // Uses the same stack comparison as countMatching, so types here line up with the
                // counts taken below.
                for (ItemStack existing : destinationTypes) {
                    if (ItemStack.m_150942_(existing, stack)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    destinationTypes.add(stack);
                }
            }
        }

        // Best donor across all item types: the smallest matching stock wins, and a nearer donor
        // breaks ties.
        TransportItemTarget bestDonor = null;
        Container bestDonorContainer = null;
        int bestSlot = -1;
        int bestAvailable = Integer.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        // For each item type, first pick the target that will receive it, then rank every other
        // destination as a donor.
        for (ItemStack itemType : destinationTypes) {
            int targetIndex = -1;
            int targetAccepted = -1;
            for (int index = 0; index < destinations.size(); index++) {
                Container destinationContainer = destinations.get(index).container();
                int accepted = coppergolemsmartsorter$countMatching(itemType, destinationContainer);
                if (accepted <= 0 || !coppergolemsmartsorter$canAccept(itemType, destinationContainer)) continue;
                // The target is the destination with the highest count of this type that can still
                // take more. Equal counts go to the lower canonical key in x, then y, then z
                // order, so the choice does not depend on block-entity order.
                if (targetIndex < 0
                        || accepted > targetAccepted
                        || accepted == targetAccepted
                        && coppergolemsmartsorter$comparePos(destinationKeys.get(index), destinationKeys.get(targetIndex)) < 0) {
                    targetIndex = index;
                    targetAccepted = accepted;
                }
            }
            // No destination both holds this type and has room for it, so there is nothing to
            // merge into.
            if (targetIndex < 0) continue;
            for (int donorIndex = 0; donorIndex < destinations.size(); donorIndex++) {
                if (donorIndex == targetIndex) continue;
                Container donorContainer = destinations.get(donorIndex).container();
                int available = coppergolemsmartsorter$countMatching(itemType, donorContainer);
                // A donor holding more than the target, such as a full larger stock, is skipped,
                // so items never move from a larger stock into a smaller one.
                if (available <= 0 || available > targetAccepted) continue;
                // Only the first matching slot is recorded, and pickUpItems later takes from that
                // slot alone.
                int slot = coppergolemsmartsorter$findMatchingSlot(itemType, donorContainer);
                if (slot < 0) continue;
                double distance = destinations.get(donorIndex).pos().m_203193_(golem.m_20182_());
                // Example: for one type, the target holds 128, chest B 20 and chest C 5; both
                // qualify and C is chosen with 5. A donor with exactly the target's count also
                // qualifies, because only larger counts are skipped.
                if (available < bestAvailable
                        || available == bestAvailable && distance < bestDistance) {
                    bestDonor = destinations.get(donorIndex);
                    bestDonorContainer = donorContainer;
                    bestSlot = slot;
                    bestAvailable = available;
                    bestDistance = distance;
                }
            }
        }
        // The fields are armed only when a donor was found; otherwise they keep the reset values
        // chooseTarget set.
        if (bestDonor == null) return Optional.empty();
        coppergolemsmartsorter$consolidationPickup = true;
        coppergolemsmartsorter$consolidationSource = bestDonorContainer;
        coppergolemsmartsorter$consolidationSlot = bestSlot;
        return Optional.of(bestDonor);
    }

    /**
     * Runs before the base block check. With a donor pending and an empty main hand, any
     * non-copper chest, barrel or mod container is accepted as wanted. Otherwise the base result
     * stands.
     */
    @Inject(method = "isWantedBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$allowConsolidationSource(PathfinderMob golem, BlockState state,
            CallbackInfoReturnable<Boolean> cir) {
        if (SorterModeManager.getMode(golem) == SorterModeManager.NORMAL) return;
        if (coppergolemsmartsorter$consolidationPickup
                && golem.m_21205_().m_41619_()
                && coppergolemsmartsorter$isDestinationState(state)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "pickUpItems", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$pickupChosenStack(PathfinderMob golem, Container container,
            CallbackInfo ci) {
        // StructuredPickupCore gets the first chance in every mode, NORMAL included. When it
        // reports the pickup handled, nothing else here runs.
        if (StructuredPickupCore.tryHandle(this, golem, container, ci)) return;
        if (SorterModeManager.getMode(golem) == SorterModeManager.NORMAL) return;
        // Falls back to the base pickup when no donor is pending, when this is a different
        // container instance, or when the recorded slot is out of range. The pending state is kept
        // in these cases.
        if (!coppergolemsmartsorter$consolidationPickup
                || container != coppergolemsmartsorter$consolidationSource
                || coppergolemsmartsorter$consolidationSlot < 0
                || coppergolemsmartsorter$consolidationSlot >= container.m_6643_()) {
            return;
        }

        ItemStack available = container.m_8020_(coppergolemsmartsorter$consolidationSlot);
        // The slot has emptied since it was chosen, so the pending state is dropped and the base
        // pickup runs.
        if (available.m_41619_()) {
            coppergolemsmartsorter$resetConsolidation();
            return;
        }
        // Takes at most the configured transport stack size. Example: 40 items in the slot with a
        // configured size of 16 moves 16 and leaves 24.
        int amount = Math.min(available.m_41613_(), CommonConfig.golemTransportStackSize());
        ItemStack taken = container.m_7407_(coppergolemsmartsorter$consolidationSlot, amount);
        if (taken.m_41619_()) {
            coppergolemsmartsorter$resetConsolidation();
            return;
        }
        // The removed stack goes into the main hand.
        golem.m_8061_(EquipmentSlot.MAINHAND, taken);
        golem.m_21508_(EquipmentSlot.MAINHAND);
        // Marks the container changed so the removal is saved.
        container.m_6596_();
        coppergolemsmartsorter$resetConsolidation();
        // Clears the behavior's target memories, then cancels the base pickup so items are not
        // taken twice.
        clearMemoriesAfterMatchingTargetFound(golem);
        ci.cancel();
    }

    /**
     * Runs after the base check. In non-NORMAL modes, a container the base rejected is still
     * accepted whenever the held item fits in it, either in an empty slot or on a non-full
     * matching stack. A true base result is kept.
     */
    @Inject(method = "matchesLeavingItemsRequirement", at = @At("RETURN"), cancellable = true, remap = false)
    private static void coppergolemsmartsorter$allowPartiallyFilledDestination(PathfinderMob golem,
            Container container, CallbackInfoReturnable<Boolean> cir) {
        if (SorterModeManager.getMode(golem) == SorterModeManager.NORMAL) return;
        if (!Boolean.TRUE.equals(cir.getReturnValue())
                && coppergolemsmartsorter$canAccept(golem.m_21205_(), container)) {
            cir.setReturnValue(true);
        }
    }

    @Unique
    private void coppergolemsmartsorter$resetConsolidation() {
        coppergolemsmartsorter$consolidationPickup = false;
        coppergolemsmartsorter$consolidationSource = null;
        coppergolemsmartsorter$consolidationSlot = -1;
    }

    @Unique
    private List<BlockEntity> coppergolemsmartsorter$getLoadedBlockEntities(ServerLevel level, PathfinderMob golem) {
        // The chunk radius is the horizontal search distance in whole chunks plus one, so a golem
        // near a chunk edge still reaches containers across it. Example: a distance of 32 gives
        // 32/16 + 1 = 3, a 7 by 7 square of 49 chunks around the golem's chunk.
        int horizontalChunks = Math.floorDiv(getHorizontalSearchDistance(golem), 16) + 1;
        List<ChunkPos> chunks = ChunkPos.m_45596_(new ChunkPos(golem.m_20183_()), horizontalChunks).toList();
        List<BlockEntity> result = new ArrayList<>();
        ServerChunkCache chunkSource = level.m_7726_();
        for (ChunkPos chunkPos : chunks) {
            // Returns only chunks already loaded and null otherwise, so the scan never loads
            // chunks. Every block entity of a loaded chunk is collected without filtering.
            LevelChunk chunk = chunkSource.m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
            if (chunk != null) {
                result.addAll(chunk.m_62954_().values());
            }
        }
        return result;
    }

    @Unique
    private static boolean coppergolemsmartsorter$inside(AABB area, BlockPos pos) {
        // Tests the block's minimum-corner coordinates against the box, not its center.
        return area.m_82393_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    @Unique
    private static boolean coppergolemsmartsorter$isCopperChest(BlockState state) {
        return state.m_204336_(ModTags.Blocks.COPPER_CHESTS);
    }

    @Unique
    private static boolean coppergolemsmartsorter$isDestinationState(BlockState state) {
        if (coppergolemsmartsorter$isCopperChest(state)) return false;
        return state.m_60734_() instanceof ChestBlock
                || state.m_60734_() instanceof BarrelBlock
                || ModCompat.isValidModContainer(state);
    }

    @Unique
    private static boolean coppergolemsmartsorter$isDestinationBlockEntity(BlockEntity blockEntity, BlockState state) {
        if (coppergolemsmartsorter$isCopperChest(state)) return false;
        return blockEntity instanceof ChestBlockEntity
                || blockEntity instanceof BarrelBlockEntity
                || ModCompat.isValidModContainer(state);
    }

    // Both halves of a double chest map to the lower of their two positions
    @Unique
    private BlockPos coppergolemsmartsorter$canonicalKey(TransportItemTarget target) {
        BlockPos pos = target.pos();
        BlockState state = target.state();
        // Only a chest block entity whose state is a non-single chest has a partner. Every other
        // target keys by its own position.
        if (target.blockEntity() instanceof ChestBlockEntity
                && state.m_60734_() instanceof ChestBlock
                && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            BlockPos connected = getConnectedChestPos(pos, state);
            // A null partner, or one that sorts after this half, keeps this position, so both
            // halves yield the same key.
            if (connected != null && coppergolemsmartsorter$comparePos(connected, pos) < 0) return connected;
        }
        return pos;
    }

    @Unique
    private static int coppergolemsmartsorter$comparePos(BlockPos a, BlockPos b) {
        int result = Integer.compare(a.m_123341_(), b.m_123341_());
        if (result != 0) return result;
        result = Integer.compare(a.m_123342_(), b.m_123342_());
        return result != 0 ? result : Integer.compare(a.m_123343_(), b.m_123343_());
    }

    @Unique
    private static int coppergolemsmartsorter$countMatching(ItemStack carried, Container container) {
        int total = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack existing = container.m_8020_(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(carried, existing)) {
                total += existing.m_41613_();
            }
        }
        return total;
    }

    @Unique
    private static int coppergolemsmartsorter$findMatchingSlot(ItemStack carried, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack existing = container.m_8020_(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(carried, existing)) return i;
        }
        return -1;
    }

    @Unique
    private static boolean coppergolemsmartsorter$canAccept(ItemStack carried, Container container) {
        if (carried == null || carried.m_41619_()) return false;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack existing = container.m_8020_(i);
            if (existing.m_41619_()) return true;
            if (ItemStack.m_150942_(existing, carried)
                    && existing.m_41613_() < existing.m_41741_()) return true;
        }
        return false;
    }

    /**
     * Filters one block entity for findBestDestination. A position outside the search area, or a
     * target that cannot be created, is locked, or is already visited or unreachable, gives null.
     */
    private TransportItemTarget coppergolemsmartsorter$destinationCandidate(PathfinderMob golem, Level level,
            BlockEntity blockEntity, Set<GlobalPos> visited, Set<GlobalPos> unreachable, AABB searchArea) {
        if (!coppergolemsmartsorter$inside(searchArea, blockEntity.m_58899_())) return null;
        TransportItemTarget target = TransportItemTarget.tryCreatePossibleTarget(blockEntity, level);
        if (target == null
                || isContainerLocked(target)
                || isPositionAlreadyVisited(visited, unreachable, target, level)) {
            return null;
        }
        return target;
    }

    // Shortens the idle cooldown after no target was found
    @ModifyConstant(method = "enterCooldownAfterNoMatchingTargetFound", constant = @Constant(intValue = 140), remap = false, require = 0)
    private int coppergolemsmartsorter$reduceIdleCooldown(int constant) {
        return 40;
    }
}
