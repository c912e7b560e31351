/*
 * In NORMAL sorter mode, replaces the whole getTransportTarget search with
 * SorterModeManager.chooseStrictNormalTarget, cancelling the original method. In every other mode
 * the unmodified search runs.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.SorterModeManager;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransportItemsBetweenContainers.class, remap = false)
public abstract class StrictNormalGetTargetMixin {

    @Inject(method = "getTransportTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$strictNormalTarget(
            ServerLevel level,
            PathfinderMob mob,
            CallbackInfoReturnable<Optional<TransportItemsBetweenContainers.TransportItemTarget>> cir
    ) {
        // Returning without touching cir lets the original target search run.
        if (SorterModeManager.getMode(mob) != SorterModeManager.NORMAL) {
            return;
        }

        // this is the behaviour instance at runtime, so the manager can work with its state. The
        // cast is unchecked, so a result holding another element type would only fail later, where
        // a target is used.
        cir.setReturnValue((Optional<TransportItemsBetweenContainers.TransportItemTarget>) SorterModeManager.chooseStrictNormalTarget(
                this,
                level,
                mob
        ));
    }
}
