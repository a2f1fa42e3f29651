// Stand-in for Minecraft's Biome: climate and colours of one biome.
package net.minecraft.world.level.biome;

public class Biome {
    private final float baseTemperature;
    private final boolean precipitation;
    private final int grassColor;
    private final int foliageColor;
    private final BiomeSpecialEffects effects;

    public Biome(float baseTemperature, boolean precipitation, int grassColor, int foliageColor, BiomeSpecialEffects effects) {
        this.baseTemperature = baseTemperature;
        this.precipitation = precipitation;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.effects = effects;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public boolean hasPrecipitation() {
        return precipitation;
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return effects;
    }

    public int getGrassColor(double x, double z) {
        // x and z are ignored in this stub, whereas Minecraft passes them to the biome's grass
        // colour modifier.
        return effects.grassColorOverride().orElse(grassColor);
    }

    public int getFoliageColor() {
        return effects.foliageColorOverride().orElse(foliageColor);
    }

    public int getWaterColor() {
        return effects.waterColor();
    }
}
