// Stand-in for Minecraft 1.20.1's Blocks (net.minecraft.world.level.block): the few vanilla blocks the host's part needs.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block STONE = new Block();
    public static final Block DIRT = new Block();
    public static final ChestBlock CHEST = new ChestBlock();
    public static final BarrelBlock BARREL = new BarrelBlock();

    private Blocks() {}
}
