/*
 * Outside NORMAL mode, widens isWantedBlock so that a block state is wanted if the behaviour's
 * source or destination predicate accepts it. Both predicates are read by reflection from the
 * behaviour instance. In NORMAL mode the original check runs unchanged.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.SorterModeManager;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers", remap = false)
public abstract class TransportContainerModeMixin {

    @Inject(method = "isWantedBlock", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$allowSorterContainers(
            PathfinderMob mob,
            BlockState state,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // NORMAL keeps the stock block filter.
        if (SorterModeManager.getMode(mob) == SorterModeManager.NORMAL) {
            return;
        }

        try {
            // Any container matching the source or destination predicate counts as relevant
            Field sourceField = getClass().getDeclaredField("sourceBlockType");
            // getDeclaredField on getClass() finds only fields declared on the exact runtime
            // class. An instance of a subclass would throw here, and the catch would leave the
            // original result in place.
            sourceField.setAccessible(true);
            // Raw Predicate cast, so the test on the state is unchecked. A null field value throws
            // a NullPointerException, which the catch below also absorbs.
            if (((Predicate) sourceField.get(this)).test(state)) {
                cir.setReturnValue(true);
                return;
            }

            Field destinationField = getClass().getDeclaredField("destinationBlockType");
            destinationField.setAccessible(true);
            if (((Predicate) destinationField.get(this)).test(state)) {
                cir.setReturnValue(true);
                return;
            }

            // Neither predicate matched, so the block is rejected outright rather than left to the
            // original logic.
            cir.setReturnValue(false);
        } catch (Throwable ignored) {
            // Fields unavailable: keep the original result
        }
    }
}
