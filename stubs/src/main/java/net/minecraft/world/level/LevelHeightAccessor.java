// Stand-in for Minecraft's LevelHeightAccessor: a vertical range [minY, minY + height).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() {
        // Exclusive here, whereas Minecraft's getMaxY gives the highest block inside the range,
        // one less.
        return getMinY() + getHeight();
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y >= getMaxY();
    }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            public int getMinY() {
                return minY;
            }

            public int getHeight() {
                return height;
            }
        };
    }
}
