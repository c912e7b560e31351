// Stand-in for Minecraft 1.20.1's PathNavigation (net.minecraft.world.entity.ai.navigation): walks the mob a fixed step
// per tick in a straight line to the centre of the target block, at the block's own height.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class PathNavigation {
    private static final double STEP = 0.5;

    private final Entity mob;
    private BlockPos target;

    public PathNavigation(Entity mob) {
        this.mob = mob;
    }

    public void moveTo(BlockPos target) {
        this.target = target;
    }

    /** stop */
    public void m_26573_() {
        target = null;
    }

    /** Takes one step; true once the mob has arrived. */
    public boolean tick() {
        if (target == null) {
            return false;
        }
        double dx = target.m_123341_() + 0.5 - mob.m_20185_();
        double dy = target.m_123342_() - mob.m_20186_();
        double dz = target.m_123343_() + 0.5 - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double share = distance <= STEP ? 1.0 : STEP / distance;
        mob.setPos(mob.m_20185_() + dx * share, mob.m_20186_() + dy * share, mob.m_20189_() + dz * share);
        if (distance > STEP) {
            return false;
        }
        target = null;
        return true;
    }
}
