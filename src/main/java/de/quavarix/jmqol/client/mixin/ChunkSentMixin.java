/*
 * Marks a player's server-side exploration whenever the server sends that player a chunk, so
 * fog-band samples are served near chunks the player has actually been sent.
 */
package de.quavarix.jmqol.client.mixin;

import de.quavarix.jmqol.server.BiomeMapServer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerChunkSender.class, remap = false)
public abstract class ChunkSentMixin {
    @Inject(method = "sendChunk", at = @At("TAIL"), remap = false)
    private static void jmqolChunkSent(ServerGamePacketListenerImpl connection, ServerLevel level, LevelChunk chunk,
            CallbackInfo ci) {
        BiomeMapServer.INSTANCE.chunkSent(connection.player, level.dimension().identifier().toString(),
                chunk.getPos().x(), chunk.getPos().z());
    }
}
