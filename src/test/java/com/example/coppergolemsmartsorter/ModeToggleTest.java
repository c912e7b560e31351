/*
 * Checks the shift + right-click mode toggle through HostWorld's ServerPlayer. It covers which
 * clicks advance the mode, what the action bar shows for each, and that the mode survives saving
 * the golem and loading the tag into another golem.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.smallinger.copperagebackport.entity.CopperGolemEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

class ModeToggleTest {
    private final HostWorld world = new HostWorld();

    @Test
    void shiftRightClickWithTheMainHandCyclesTheModesAndOtherClicksLeaveItAlone() {
        CopperGolemEntity golem = world.golem(0, 64, 0);
        String[] names = {"Smart Sorter", "Category Sorter", "Mod Sorter", "Normal"};
        for (int click = 0; click < 4; click++) {
            assertEquals(InteractionResult.SUCCESS, world.player.interactOn(golem, InteractionHand.MAIN_HAND));
            assertEquals((click + 1) % 4, SorterModeManager.getMode(golem));
            assertEquals("Copper Golem Mode: " + names[click], world.player.actionBarText());
        }

        // None of these three clicks may change the mode: an off-hand click, a shift click by a
        // Player that is not a ServerPlayer, and a main-hand click without shift.
        world.player.interactOn(golem, InteractionHand.OFF_HAND);
        Player client = new Player(world.level);
        client.setShiftKeyDown(true);
        client.interactOn(golem, InteractionHand.MAIN_HAND);
        world.player.setShiftKeyDown(false);
        world.player.interactOn(golem, InteractionHand.MAIN_HAND);
        // Four clicks leave the mode at (3 + 1) % 4 = 0. This assertion therefore passes only if
        // NORMAL is 0 and the three clicks above left it there.
        assertEquals(SorterModeManager.NORMAL, SorterModeManager.getMode(golem));
    }

    @Test
    void theModeIsKeptInTheGolemsSavedData() {
        CopperGolemEntity golem = world.golem(0, 64, 0);
        world.cycleTo(golem, SorterModeManager.CATEGORY);
        CompoundTag saved = golem.saveWithoutId(new CompoundTag());
        // The tag gets a fresh random UUID before it is loaded, so it names a golem other than the
        // one that was saved.
        saved.putUUID("UUID", UUID.randomUUID());

        // A second golem, still in the default mode, receives the saved tag.
        CopperGolemEntity reloaded = world.golem(0, 64, 0);
        reloaded.load(saved);
        assertEquals(SorterModeManager.CATEGORY, SorterModeManager.getMode(reloaded));
    }
}
