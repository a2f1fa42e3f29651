// Stand-in for Fabric API's ClientLifecycleEvents: the client started and is stopping.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/**
 * Each event's invoker calls its listeners in registration order, passing the client object.
 */
public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(
        listeners -> client -> {
            for (ClientStarted listener : listeners) {
                listener.onClientStarted(client);
            }
        });
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(
        listeners -> client -> {
            for (ClientStopping listener : listeners) {
                listener.onClientStopping(client);
            }
        });

    private ClientLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
