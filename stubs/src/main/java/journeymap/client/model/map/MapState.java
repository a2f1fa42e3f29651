// Stand-in for JourneyMap's fullscreen map state (the status line text among it).
package journeymap.client.model.map;

public class MapState {
    /** The status line's text: the player's position, unless something replaced it. */
    public String playerLastPos = "";
}
