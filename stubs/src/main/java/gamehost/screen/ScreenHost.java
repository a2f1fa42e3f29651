// Game stand-in: the open screen's input. Filled by the screens work.
package gamehost.screen;

import gamehost.Game;

public final class ScreenHost {
    private ScreenHost() {
    }

    /** Registers the screen's typed lines (click, type, focus, key enter|escape). */
    public static void install(Game game) {
    }
}
