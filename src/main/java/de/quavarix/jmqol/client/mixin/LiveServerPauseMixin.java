/*
 * Keeps the integrated server running while a pause screen is open and BiomeMapClient still needs
 * it: the fullscreen map pauses singleplayer, and without this no requested tile would arrive.
 */
package de.quavarix.jmqol.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import de.quavarix.jmqol.client.BiomeMapClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Minecraft.class)
public abstract class LiveServerPauseMixin {
    @ModifyExpressionValue(method = "runTick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;isPauseScreen()Z"))
    private boolean biomeAtlasKeepServerLive(boolean pause) {
        return pause && !BiomeMapClient.INSTANCE.needsLiveServer();
    }
}
