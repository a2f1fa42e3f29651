/*
 * End-to-end test of the biome legend on the fullscreen map. It covers the listing with area
 * shares, search, selection and highlight, favourites saved to client.json, pinning a biome as a
 * waypoint through the ping screen, and reset. The steps run in order on one game, so each relies
 * on the state the previous step left.
 */
package de.quavarix.jmqol.screens;

import static de.quavarix.jmqol.screens.Screens.count;
import static de.quavarix.jmqol.screens.Screens.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.quavarix.jmqol.GamePlay;

class BiomeLegendScreenTest {
    /**
     * Each biome row in the report ends with this text, so counting it gives the number of rows
     * shown.
     */
    private static final String ROW = "| Share of the loaded map area in view";

    @Test
    void theLegendListsSearchesSelectsHighlightsFavouritesPinsAndResets(@TempDir Path dir) throws Exception {
        try (GamePlay game = Screens.atlas(dir)) {
            String legend = step(game, "map button Biome legend", "tick 10");
            assertTrue(legend.contains("[screen] BiomeLegendScreen \"Biome legend\""), legend);
            // Nine biomes are in view at Y 64. Forest's 27.8% share appears between the forest row
            // and the snowy taiga row.
            assertTrue(legend.contains("[screen] text 9 biomes, 100% of the view loaded, Y 64"), legend);
            assertTrue(legend.indexOf("text minecraft:forest") < legend.indexOf("text 27.8%")
                    && legend.indexOf("text 27.8%") < legend.indexOf("text minecraft:snowy_taiga"), legend);
            assertTrue(count(legend, ROW) == 9, legend);
            Screens.panelShown(game, dir.resolve("legend.png"), 127, 12);

            String found = step(game, "type plains");
            // The "plains" filter leaves 2 rows, one of them snowy plains.
            assertTrue(count(found, ROW) == 2 && found.contains("button \"minecraft:snowy_plains\""), found);
            String chosen = step(game, "click minecraft:snowy_plains", "click Highlight", "tick 5");
            assertTrue(chosen.contains("text Selected: minecraft:snowy_plains (highlighted)"), chosen);
            String plain = step(game, "click Highlight", "tick 5");
            // The newline right after the name shows that the "(highlighted)" suffix is gone.
            assertTrue(plain.contains("text Selected: minecraft:snowy_plains\n"), plain);

            // "type" with no text clears the filter, so all 9 rows return. The favourite is
            // starred and listed above forest.
            String starred = step(game, "click Favourite", "tick 5", "type");
            assertTrue(count(starred, ROW) == 9 && starred.contains("text \u2605 minecraft:snowy_plains"), starred);
            assertTrue(starred.indexOf("button \"minecraft:snowy_plains\"") < starred.indexOf("button \"minecraft:forest\""), starred);
            assertTrue(Files.readString(dir.resolve("config/jmqol/client.json")).contains("minecraft:snowy_plains"));
            String unstarred = step(game, "click Unfavourite", "tick 5");
            assertFalse(unstarred.contains("\u2605"), unstarred);

            String ping = step(game, "click Pin");
            assertTrue(ping.contains("[screen] PingScreen") && ping.contains("text Pin minecraft:snowy_plains"), ping);
            // "Just me" plus Enter sends the pin, then "overlays" prints the waypoint list that
            // waitFor reads.
            game.type("click Just me", "key enter", "tick 20", "overlays");
            String marked = game.waitFor("[overlays]");
            assertTrue(marked.contains("[screen] now BiomeLegendScreen"), marked);
            // The waypoint is named after the biome and Y level.
            assertTrue(marked.contains("[waypoint] \"minecraft:snowy_plains (Y 64)\" at -124 64 0"), marked);

            // A favourite and a highlight are set and a filter is typed first, so Reset has all
            // three to undo.
            String reset = step(game, "click Favourite", "click Highlight", "type snowy", "tick 5", "click Reset", "tick 5");
            String after = reset.substring(reset.lastIndexOf("[screen] BiomeLegendScreen"));
            // Only the part after the last legend report is checked, so earlier states cannot
            // satisfy the test.
            assertTrue(after.contains("text Select a biome to act on it.") && after.contains("box 1 \"\""), after);
            assertTrue(count(after, ROW) == 9 && !after.contains("\u2605"), after);
            assertTrue(Files.readString(dir.resolve("config/jmqol/client.json")).contains("\"favoriteBiomes\": []"));

            String away = step(game, "key escape", "map click 30 40 middle", "map button Biome legend", "key escape", "tick 2");
            // The legend refuses to open unless the fullscreen map is showing.
            assertTrue(away.contains("Open the fullscreen map to see the biome legend"), away);
            game.quit();
        }
    }
}
