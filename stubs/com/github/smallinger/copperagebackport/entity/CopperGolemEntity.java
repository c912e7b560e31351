// Stand-in for the host mod's CopperGolemEntity (com.github.smallinger.copperagebackport.entity): each tick counts the
// transport cooldown down, runs the golem's TransportItemsBetweenContainers, then walks toward its walk target.
package com.github.smallinger.copperagebackport.entity;

import com.github.smallinger.copperagebackport.ModTags;
import com.github.smallinger.copperagebackport.entity.ai.behavior.TransportItemsBetweenContainers;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;

public class CopperGolemEntity extends PathfinderMob {
    private final TransportItemsBetweenContainers transport = new TransportItemsBetweenContainers(
            state -> state.m_204336_(ModTags.Blocks.COPPER_CHESTS),
            state -> (state.m_60734_() instanceof ChestBlock || state.m_60734_() instanceof BarrelBlock)
                    && !state.m_204336_(ModTags.Blocks.COPPER_CHESTS));

    public CopperGolemEntity(Level level) {
        super(level);
    }

    /** tick */
    public void m_8119_() {
        Brain brain = m_6274_();
        brain.getMemory(MemoryModuleType.TRANSPORT_ITEMS_COOLDOWN_TICKS).ifPresent(ticks -> {
            if (ticks > 1) {
                brain.setMemory(MemoryModuleType.TRANSPORT_ITEMS_COOLDOWN_TICKS, ticks - 1);
            } else {
                brain.eraseMemory(MemoryModuleType.TRANSPORT_ITEMS_COOLDOWN_TICKS);
            }
        });
        // Only this one behaviour runs per tick in this stub, where the real golem runs its whole
        // brain.
        transport.tick((ServerLevel) level(), this);
        brain.getMemory(MemoryModuleType.f_26370_).ifPresent(m_21573_()::moveTo);
        if (m_21573_().tick()) {
            brain.eraseMemory(MemoryModuleType.f_26370_);
        }
    }
}
