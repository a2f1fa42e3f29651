/*
 * Reads the private regions grid of JourneyMap's MapRenderer. This TileGrid is keyed by
 * RegionCoord and holds RegionTile values, so the renderer's current tiles can be inspected from
 * outside.
 */
package de.quavarix.jmqol.client.mixin;

import journeymap.client.model.region.RegionCoord;
import journeymap.client.render.map.RegionTile;
import journeymap.client.render.map.TileGrid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "journeymap.client.render.map.MapRenderer", remap = false)
public interface NativeMapRendererAccess {
    @Accessor(value = "regions", remap = false)
    TileGrid<RegionCoord, RegionTile> biomeAtlasTiles();
}
