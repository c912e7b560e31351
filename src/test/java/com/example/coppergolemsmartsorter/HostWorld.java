package com.example.coppergolemsmartsorter;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

/** The host's part in the tests: a stand-in level with a player holding shift, and copper golems in it. */
final class HostWorld {
    static {
        // Forge constructs the mod once, when it loads it.
        new CopperGolemSmartSorter();
    }

    final ServerLevel level = new ServerLevel();
    final ServerPlayer player = new ServerPlayer(level);

    HostWorld() {
        player.setShiftKeyDown(true);
    }

    CopperGolemEntity golem(double x, double y, double z) {
        CopperGolemEntity golem = new CopperGolemEntity(level);
        golem.setPos(x, y, z);
        return golem;
    }

    /** Shift + right-clicks the golem with the main hand until it is in the mode. */
    void cycleTo(CopperGolemEntity golem, int mode) {
        while (SorterModeManager.getMode(golem) != mode) {
            player.interactOn(golem, InteractionHand.MAIN_HAND);
        }
    }
}
