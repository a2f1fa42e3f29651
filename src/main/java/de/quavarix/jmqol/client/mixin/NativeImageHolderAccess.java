/*
 * Reads the private texture field of JourneyMap's ImageHolder and returns whatever RegionTexture
 * it currently holds.
 */
package de.quavarix.jmqol.client.mixin;

import journeymap.client.texture.RegionTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "journeymap.client.model.region.ImageHolder", remap = false)
public interface NativeImageHolderAccess {
    @Accessor(value = "texture", remap = false)
    RegionTexture biomeAtlasExistingTexture();
}
