// Stand-in for Minecraft 1.20.1's Vec3 (net.minecraft.world.phys).
package net.minecraft.world.phys;

import net.minecraft.core.Position;

public record Vec3(double x, double y, double z) implements Position {
}
