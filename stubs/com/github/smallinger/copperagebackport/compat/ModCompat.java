// Stand-in for the host mod's ModCompat (com.github.smallinger.copperagebackport.compat): other mods' containers.
package com.github.smallinger.copperagebackport.compat;

import net.minecraft.world.level.block.state.BlockState;

public final class ModCompat {
    private ModCompat() {}

    /** No other mod's containers exist beside the stand-ins. */
    public static boolean isValidModContainer(BlockState state) {
        return false;
    }
}
