// Stand-in for Minecraft's BiomeSpecialEffects: a biome's colours.
package net.minecraft.world.level.biome;

import java.util.Optional;

public record BiomeSpecialEffects(int waterColor, Optional<Integer> grassColorOverride,
        Optional<Integer> foliageColorOverride, Optional<Integer> dryFoliageColorOverride) {
}
