// Game stand-in: the client's part. Filled by the client work.
package gamehost.client;

import gamehost.Game;

public final class ClientHost {
    private ClientHost() {
    }

    /** Registers the client's typed lines (look, key, ...). */
    public static void install(Game game) {
    }

    /** Creates the Minecraft client object, before the client entrypoints run. */
    public static void create(Game game) {
    }

    /** Connects to the integrated server or to {@code --connect}. */
    public static void join(Game game) {
    }

    /** A typed chat line starting with '/': client commands first, else the server's. */
    public static void chat(Game game, String text) {
    }

    /** Whether the integrated server stands still: a pause screen is open in singleplayer. */
    public static boolean paused() {
        return false;
    }

    /** Disconnects. */
    public static void leave(Game game) {
    }
}
