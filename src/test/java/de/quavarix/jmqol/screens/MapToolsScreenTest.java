/*
 * End-to-end test of the map tools screen, opened with /jmtools over the fullscreen map. It checks
 * field validation, ruler points added with shift + right-click, distance, travel time and area,
 * and point actions such as copy, pin and undo. It then switches through the circle, chunk and
 * portal tabs. The steps share one game and one point list, so their order matters.
 */
package de.quavarix.jmqol.screens;

import static de.quavarix.jmqol.screens.Screens.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.quavarix.jmqol.GamePlay;

class MapToolsScreenTest {
    @Test
    void theToolsMeasureSwitchTabsAndActOnThePoints(@TempDir Path dir) throws Exception {
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            String open = step(game, "tick 40", "map", "tick 10", "/jmtools", "tick 1");
            assertTrue(open.contains("[screen] MapToolsScreen \"Map tools\"") && open.contains("button \"Ruler\" off"), open);
            // The ruler starts with no points and a speed of 5.0 blocks/s.
            assertTrue(open.contains("text Add at least two points.") && open.contains("box 1 \"5.0\""), open);
            Screens.panelShown(game, dir.resolve("tools.png"), 552, 111);

            String bad = step(game, "focus 1", "type abc");
            // Text that is not a number turns the box red, and travel time still uses the previous
            // 5.0.
            assertTrue(bad.contains("box 1 \"abc\" colour #FF7777") && bad.contains("at 5.0 blocks/s"), bad);
            String faster = step(game, "type 10");
            assertTrue(faster.contains("box 1 \"10\" colour #E0E0E0") && faster.contains("at 10.0 blocks/s"), faster);

            String two = step(game, "map click 0 0 right shift", "map click 100 0 right shift", "tick 1");
            // The point limit is 32. With two points the outline cannot be closed yet.
            assertTrue(two.contains("text 2/32 points") && two.contains("button \"Open outline\" off"), two);
            String three = step(game, "map click 100 100 right shift", "tick 1");
            // Points (0,0), (100,0), (100,100) are 200 blocks apart in total. At 10 blocks/s that
            // is 20 s.
            assertTrue(three.contains("text Distance: 200.0 blocks") && three.contains("text Travel: 0 min 20 s at 10.0 blocks/s"), three);
            String closed = step(game, "click Open outline", "click Units: blocks", "tick 1");
            // Closing adds the 141.4 diagonal, giving 341.4, and the right triangle gives 100 ×
            // 100 / 2 = 5000. The units button switches the display to metres.
            assertTrue(closed.contains("text Area: 5000.0 m\u00b2") && closed.contains("text Distance: 341.4 m"), closed);

            String start = step(game, "click Start", "click Copy", "click Pin", "tick 1", "overlays");
            assertTrue(start.contains("text Start: X 0 \u00b7 Z 0") && start.contains("[clipboard] X 0 \u00b7 Z 0"), start);
            assertTrue(start.contains("[waypoint] \"Start X 0 Z 0\""), start);
            String undone = step(game, "click Undo", "click Clear pins", "tick 1", "overlays");
            // Undo removes the third point, leaving 2. Clear pins removes the Start waypoint.
            assertTrue(undone.contains("text 2/32 points") && undone.contains("0 waypoints"), undone);

            String circle = step(game, "click Circle", "tick 1", "focus 1", "type 0", "tick 1");
            // Radius 0 is refused, so the circle keeps its default radius of 64.
            assertTrue(circle.contains("box 1 \"0\" colour #FF7777") && circle.contains("text Radius 64, diameter 128 blocks"), circle);
            String wider = step(game, "type 50", "tick 1");
            assertTrue(wider.contains("text Radius 50, diameter 100 blocks"), wider);
            String chunk = step(game, "click Chunk", "tick 1");
            // The chunk tab has no input box.
            assertTrue(chunk.contains("text Shift + right-click the map to mark a chunk.") && !chunk.contains("box 1"), chunk);
            String portal = step(game, "click Portal", "tick 1");
            // These values come from the two points left after Undo.
            assertTrue(portal.contains("text Nether: X 12, Z 0") && portal.contains("button \"Pin Nether portal\""), portal);

            String cleared = step(game, "click Clear", "tick 1");
            assertTrue(cleared.contains("text 0/32 points"), cleared);
            game.quit();
        }
    }
}
