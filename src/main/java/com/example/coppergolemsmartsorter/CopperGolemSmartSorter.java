package com.example.coppergolemsmartsorter;

import net.minecraftforge.fml.common.Mod;

@Mod(CopperGolemSmartSorter.MOD_ID)
public final class CopperGolemSmartSorter {

    /**
     * Mod id passed to the loader annotation; it must match the id declared in the mod metadata.
     */
    public static final String MOD_ID = "coppergolemsmartsorter";

}
