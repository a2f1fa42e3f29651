/*
 * The mod's main entrypoint. It registers the payload types first, because a receiver can only be
 * registered for a known type, then the server part and the /jmqol commands.
 */
package de.quavarix.jmqol;

import de.quavarix.jmqol.command.AddonCommands;
import de.quavarix.jmqol.network.MapPayloads;
import de.quavarix.jmqol.server.BiomeMapServer;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JourneyMapBiomeAddon implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("jmqol");

    @Override
    public void onInitialize() {
        MapPayloads.register();
        BiomeMapServer.INSTANCE.register();
        AddonCommands.register();
    }
}
