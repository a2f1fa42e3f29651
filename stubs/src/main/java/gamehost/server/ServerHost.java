// Game stand-in: the server's part (integrated or dedicated). Filled by the server work.
package gamehost.server;

import gamehost.Game;

public final class ServerHost {
    private ServerHost() {
    }

    /** Registers the server's typed lines (op, team, tp, ...). */
    public static void install(Game game) {
    }

    /** Creates and starts the server (lifecycle events, levels from the seed). */
    public static void start(Game game) {
    }

    /** A console command on a dedicated server. */
    public static void console(Game game, String command) {
    }

    /** Stops the server (saves, SERVER_STOPPED). */
    public static void stop(Game game) {
    }
}
