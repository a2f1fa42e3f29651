/*
 * Client entry point that starts the BiomeMapClient receivers, registers an unbound ping key and
 * adds the jmtools and biomemap client commands. Key presses are drained at the end of each client
 * tick, and the commands schedule their screens onto the client thread instead of opening them
 * inside command handling.
 */
package de.quavarix.jmqol.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class JmQolClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        BiomeMapClient.INSTANCE.register();
        KeyMapping ping = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.jmqol.ping", InputConstants.UNKNOWN.getValue(),
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("jmqol", "main"))));
        ClientTickEvents.END_CLIENT_TICK.register(m -> {
            while (ping.consumeClick()) BiomeMapClient.INSTANCE.pings.pingLookTarget();
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> {
            dispatcher.register(ClientCommands.literal("jmtools")
                .executes(c -> { Minecraft.getInstance().execute(BiomeMapClient.INSTANCE::openTools); return 1; }));
            dispatcher.register(ClientCommands.literal("biomemap")
                .executes(c -> { Minecraft.getInstance().execute(BiomeMapClient.INSTANCE::openOptions); return 1; }));
        });
    }
}
