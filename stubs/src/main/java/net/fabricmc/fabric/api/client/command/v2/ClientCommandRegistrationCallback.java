// Stand-in for Fabric API's ClientCommandRegistrationCallback: mods add their client commands to the dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;

/**
 * The invoker hands dispatcher and context to each listener in registration order.
 */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(
        listeners -> (dispatcher, context) -> {
            for (ClientCommandRegistrationCallback listener : listeners) {
                listener.register(dispatcher, context);
            }
        });

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext context);
}
