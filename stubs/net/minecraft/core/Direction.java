// Stand-in for Minecraft 1.20.1's Direction (net.minecraft.core): the horizontal ones a double chest needs.
package net.minecraft.core;

public enum Direction {
    /**
     * Unlike Minecraft's Direction, this has no UP or DOWN, and the ordinals run clockwise from
     * NORTH.
     */
    NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

    final int stepX;
    final int stepZ;

    Direction(int stepX, int stepZ) {
        this.stepX = stepX;
        this.stepZ = stepZ;
    }

    public Direction getClockWise() {
        return values()[(ordinal() + 1) % 4];
    }

    public Direction getCounterClockWise() {
        return values()[(ordinal() + 3) % 4];
    }
}
