/*
 * Gives access to the Fullscreen screen's static map renderer through NativeFullscreenAccess.
 * After each refreshState, it overwrites the player-position status text with BiomeMapClient's
 * summary.
 */
package de.quavarix.jmqol.client.mixin;

import de.quavarix.jmqol.client.BiomeMapClient;
import de.quavarix.jmqol.client.journeymap.NativeFullscreenAccess;

import journeymap.client.model.map.MapState;
import journeymap.client.render.map.MapRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "journeymap.client.ui.fullscreen.Fullscreen", remap = false)
public abstract class FullscreenStatusMixin implements NativeFullscreenAccess {
    @Shadow(remap = false) @Final private static MapRenderer mapRenderer;
    @Shadow(remap = false) @Final private static MapState state;

    @Override
    public MapRenderer biomeAtlasMapRenderer() {
        return mapRenderer;
    }

    /**
     * Injected at RETURN so refreshState has already filled playerLastPos; injecting earlier would
     * let the original method replace this text.
     */
    @Inject(method = "refreshState", at = @At("RETURN"), remap = false)
    private void biomeAtlasNativeStatus(CallbackInfo callback) {
        String text = BiomeMapClient.INSTANCE.summary();
        // An empty summary leaves JourneyMap's own position text in place.
        if (!text.isEmpty()) state.playerLastPos = text;
    }
}
