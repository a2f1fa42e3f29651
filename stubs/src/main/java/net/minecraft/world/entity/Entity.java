// Stand-in for Minecraft's Entity: something in a level with an id, a name and a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid;
    private final String name;
    private Level level;
    private double x;
    private double y;
    private double z;
    private BlockPos lookTarget;

    protected Entity(Level level, UUID uuid, String name) {
        this.level = level;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Level level() {
        return level;
    }

    /** The host moves the entity to another level. */
    public void setLevel(Level level) {
        this.level = level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /** The host's aim (typed line {@code look}): the block the entity looks at, or null. */
    public void lookAt(BlockPos target) {
        lookTarget = target;
    }

    /** The block looked at within range, or a miss. */
    public HitResult pick(double range, float partialTicks, boolean fluids) {
        if (lookTarget != null && position().distanceTo(new Vec3(lookTarget.getX() + .5, lookTarget.getY() + .5, lookTarget.getZ() + .5)) <= range) {
            return new BlockHitResult(HitResult.Type.BLOCK, new Vec3(lookTarget.getX() + .5, lookTarget.getY() + .5, lookTarget.getZ() + .5), lookTarget);
        }
        return new BlockHitResult(HitResult.Type.MISS, position(), blockPosition());
    }
}
