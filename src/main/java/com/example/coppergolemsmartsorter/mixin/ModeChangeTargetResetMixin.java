/*
 * Makes the transport behaviour drop its current target when a mob's sorter mode changes. It
 * compares SorterModeManager.getMode with the last mode this behaviour instance saw. On a change
 * it answers false from hasValidTarget once, so the original check is skipped.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.SorterModeManager;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
        targets = "com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers",
        priority = 2200,
        remap = false
)
public abstract class ModeChangeTargetResetMixin {
    @Unique
    private int coppergolemsmartsorter$lastMode = -1;

    @Inject(method = "hasValidTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void coppergolemsmartsorter$invalidateOldModeTarget(
            Level level,
            PathfinderMob mob,
            CallbackInfoReturnable<Boolean> cir
    ) {
        int mode = SorterModeManager.getMode(mob);
        if (mode != coppergolemsmartsorter$lastMode) {
            int oldMode = coppergolemsmartsorter$lastMode;
            coppergolemsmartsorter$lastMode = mode;
            // Cancels with false just for the call that sees the change. For example, with
            // lastMode 0 and mode 1 this returns false, and a following call with mode still 1
            // falls through to the normal check.
            cir.setReturnValue(false);
            System.out.println("[CGSS] MODE-TARGET-RESET old=" + oldMode + " new=" + mode);
        }
    }
}
