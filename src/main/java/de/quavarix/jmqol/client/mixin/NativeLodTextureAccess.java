/*
 * Exposes the private image and bufferLock fields of JourneyMap's LodTexture, so the NativeImage
 * can be reached together with the ReentrantLock kept beside it for its buffer.
 */
package de.quavarix.jmqol.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.locks.ReentrantLock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "journeymap.client.texture.LodTexture", remap = false)
public interface NativeLodTextureAccess {
    @Accessor(value = "image", remap = false)
    NativeImage biomeAtlasImage();

    @Accessor(value = "bufferLock", remap = false)
    ReentrantLock biomeAtlasImageLock();
}
