/*
 * Registers the mod with Forge; the constructor subscribes SorterModeManager.handleForgeInteract
 * to player entity-interaction events at normal priority, with the false flag meaning events
 * already cancelled are not delivered.
 */
package com.example.coppergolemsmartsorter;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;

@Mod(CopperGolemSmartSorter.MOD_ID)
public final class CopperGolemSmartSorter {

    public static final String MOD_ID = "coppergolemsmartsorter";

    public CopperGolemSmartSorter() {
        // Shift + right-click on a copper golem cycles its sorter mode.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerInteractEvent.EntityInteract.class,
                SorterModeManager::handleForgeInteract);
    }
}
