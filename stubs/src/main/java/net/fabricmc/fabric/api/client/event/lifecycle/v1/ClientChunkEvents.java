// Stand-in for Fabric API's ClientChunkEvents: a chunk arrived in the client's level.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The invoker passes level and chunk to each Load listener in order.
 */
public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(
        listeners -> (level, chunk) -> {
            for (Load listener : listeners) {
                listener.onChunkLoad(level, chunk);
            }
        });

    private ClientChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }
}
