/*
 * Wraps close() on JourneyMap's LodTexture so concurrent callers on one texture run it one at a
 * time; @Pseudo lets the mixin load without that class at compile time.
 */
package de.quavarix.jmqol.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "journeymap.client.texture.LodTexture", remap = false)
public abstract class NativeLodCloseMixin {
    // Serializes close() calls on the same texture instance.
    @WrapMethod(method = "close", remap = false)
    private void biomeAtlasSafeClose(Operation<Void> original) {
        // Textures other than this one still close in parallel.
        synchronized (this) {
            original.call();
        }
    }
}
