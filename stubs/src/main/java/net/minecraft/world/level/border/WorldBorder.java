// Stand-in for Minecraft's WorldBorder: a square around a centre, half-open bounds.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 59_999_968;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    /**
     * Only stores the size, whereas Minecraft's border also notifies its listeners of the change.
     */
    public void setSize(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }

    public double getMinX() {
        return Math.max(centerX - size / 2, -29_999_984);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2, 29_999_984);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2, -29_999_984);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2, 29_999_984);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }
}
