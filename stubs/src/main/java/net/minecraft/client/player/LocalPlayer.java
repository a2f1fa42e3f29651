// Stand-in for Minecraft's LocalPlayer: the client's own player, its aim, team and messages.
package net.minecraft.client.player;

import java.util.UUID;

import gamehost.Game;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public class LocalPlayer extends Player {
    /** Eye height above the feet. */
    public static final double EYE_HEIGHT = 1.62;

    private PlayerTeam team;
    private double yaw;
    private double pitch;

    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    /** The player's team, or null when teamless. */
    public PlayerTeam getTeam() {
        return team;
    }

    /** Host side: the server's player list named this player's team ("" for none). */
    public void setTeam(String name) {
        team = name.isEmpty() ? null : new PlayerTeam(name);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getY() + EYE_HEIGHT, getZ());
    }

    /** Turns the view towards a point (yaw and pitch in degrees, as the game measures them). */
    public void lookAt(Vec3 target) {
        Vec3 eye = getEyePosition();
        double dx = target.x() - eye.x();
        double dy = target.y() - eye.y();
        double dz = target.z() - eye.z();
        yaw = Math.toDegrees(Math.atan2(-dx, dz));
        pitch = Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }

    public Vec3 getViewVector() {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    /** Walks the view ray block by block through the client's level to the first solid block. */
    @Override
    public HitResult pick(double range, float partialTicks, boolean fluids) {
        Vec3 from = getEyePosition();
        Vec3 dir = getViewVector();
        ClientLevel level = (ClientLevel) level();
        int x = (int) Math.floor(from.x());
        int y = (int) Math.floor(from.y());
        int z = (int) Math.floor(from.z());
        int stepX = (int) Math.signum(dir.x());
        int stepY = (int) Math.signum(dir.y());
        int stepZ = (int) Math.signum(dir.z());
        double nextX = boundary(from.x(), dir.x(), x);
        double nextY = boundary(from.y(), dir.y(), y);
        double nextZ = boundary(from.z(), dir.z(), z);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.x());
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.y());
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.z());
        double travelled = 0;
        while (travelled <= range) {
            if (level.solid(x, y, z)) {
                Vec3 at = new Vec3(from.x() + dir.x() * travelled, from.y() + dir.y() * travelled, from.z() + dir.z() * travelled);
                return new BlockHitResult(HitResult.Type.BLOCK, at, new BlockPos(x, y, z));
            }
            if (nextX <= nextY && nextX <= nextZ) {
                travelled = nextX;
                nextX += deltaX;
                x += stepX;
            } else if (nextY <= nextZ) {
                travelled = nextY;
                nextY += deltaY;
                y += stepY;
            } else {
                travelled = nextZ;
                nextZ += deltaZ;
                z += stepZ;
            }
        }
        Vec3 end = new Vec3(from.x() + dir.x() * range, from.y() + dir.y() * range, from.z() + dir.z() * range);
        return new BlockHitResult(HitResult.Type.MISS, end, BlockPos.containing(end.x(), end.y(), end.z()));
    }

    /** Ray distance to the first block boundary crossed along one axis. */
    private static double boundary(double start, double dir, int cell) {
        if (dir > 0) {
            return (cell + 1 - start) / dir;
        }
        if (dir < 0) {
            return (cell - start) / dir;
        }
        return Double.MAX_VALUE;
    }

    /** A chat line for this player. */
    public void sendSystemMessage(Component message) {
        Game.out("[chat] " + message.getString());
    }

    /** An action-bar line for this player. */
    public void sendOverlayMessage(Component message) {
        Game.out("[action bar] " + message.getString());
    }
}
