// Stand-in for Forge 1.20.1's ForgeRegistries (net.minecraftforge.registries).
package net.minecraftforge.registries;

import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final ForgeRegistry<Item> ITEMS = new ForgeRegistry<>();

    private ForgeRegistries() {}
}
