// Stand-in for Minecraft 1.20.1's Entity (net.minecraft.world.entity): identity, Forge's persistent data, position
// and sneaking, with the runtime (SRG) names the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private CompoundTag persistentData = new CompoundTag();
    private double x;
    private double y;
    private double z;
    private boolean shiftKeyDown;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** Forge's persistent data, saved under "ForgeData". */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** The host's save of the entity: its UUID and Forge's persistent data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position is neither saved nor loaded here, unlike Minecraft, which also saves Pos and
        // much else.
        tag.putUUID("UUID", uuid);
        tag.put("ForgeData", persistentData.copy());
        return tag;
    }

    public void load(CompoundTag tag) {
        // With no UUID entry this sets null, where Minecraft's load keeps the old UUID.
        uuid = tag.getUUID("UUID");
        persistentData = tag.getCompound("ForgeData").copy();
    }
}
