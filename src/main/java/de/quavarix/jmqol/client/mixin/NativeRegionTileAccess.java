package de.quavarix.jmqol.client.mixin;

import journeymap.client.model.map.MapType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads two private fields of JourneyMap's RegionTile: the MapType stored in loadedMapType, and
 * whether textureReady is set.
 */
@Pseudo @Mixin(targets = "journeymap.client.render.map.RegionTile", remap = false) public interface NativeRegionTileAccess { @Accessor(value = "loadedMapType", remap = false) MapType biomeAtlasLoadedMapType(); @Accessor(value = "textureReady", remap = false) boolean biomeAtlasTextureReady(); }
