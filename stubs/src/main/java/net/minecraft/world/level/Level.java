// Stand-in for Minecraft's Level: one dimension of a world (its key, height range, border and
// registries).
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.border.WorldBorder;

public abstract class Level implements LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final RegistryAccess registryAccess;
    private final WorldBorder worldBorder = new WorldBorder();

    protected Level(ResourceKey<Level> dimension, int minY, int height, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.minY = minY;
        this.height = height;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /**
     * Always false in this stub, whereas Minecraft's Level answers true for a client-side level.
     */
    public boolean isClientSide() {
        return false;
    }
}
