// Stand-in for Minecraft's DimensionType: a dimension's coordinate scale and height range.
package net.minecraft.world.level.dimension;

public record DimensionType(double coordinateScale, int minY, int height) {
}
