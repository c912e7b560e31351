/*
 * After getTransportTarget returns, passes the mob and the Optional it produced to
 * SorterIdleControl.updateTargetResult, so that class can track whether the behaviour found a
 * target.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.SorterIdleControl;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
        targets = "com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers",
        remap = false
)
public abstract class SorterIdleTargetMixin {
    @Inject(method = "getTransportTarget", at = @At("RETURN"), remap = false)
    private void coppergolemsmartsorter$trackIdleTarget(
            ServerLevel level,
            PathfinderMob mob,
            CallbackInfoReturnable<Optional<?>> cir
    ) {
        // The target type is named only by a string in the mixin target, so the result is passed
        // as Optional<?>. It is read at RETURN, so it reflects what the method actually yields,
        // including an empty Optional.
        SorterIdleControl.updateTargetResult(mob, cir.getReturnValue());
    }
}
