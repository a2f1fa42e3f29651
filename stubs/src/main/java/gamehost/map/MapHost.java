// Game stand-in: JourneyMap's part. Filled by the map work.
package gamehost.map;

import gamehost.Game;

public final class MapHost {
    private MapHost() {
    }

    /** Registers the map's typed lines (map, overlays, screenshot, ...). */
    public static void install(Game game) {
    }

    /** Calls each journeymap entrypoint's initialize(IClientAPI). */
    public static void start(Game game) {
    }
}
