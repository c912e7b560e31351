/*
 * Injects at the head of the golem entity's m_8119_ method, so SorterIdleControl.tick receives
 * that entity before the method's own body runs, on every call.
 */
package com.example.coppergolemsmartsorter.mixin;

import com.example.coppergolemsmartsorter.SorterIdleControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.github.smallinger.copperagebackport.entity.CopperGolemEntity", remap = false)
public abstract class CopperGolemSorterIdleMixin {
    @Inject(method = "m_8119_", at = @At("HEAD"), remap = false)
    private void coppergolemsmartsorter$containIdleSorter(CallbackInfo ci) {
        // At runtime the mixin is merged into the entity class, so this is the golem itself.
        SorterIdleControl.tick(this);
    }
}
