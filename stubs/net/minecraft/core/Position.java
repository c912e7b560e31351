// Stand-in for Minecraft 1.20.1's Position (net.minecraft.core): a point in the level.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
