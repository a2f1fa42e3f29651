/*
 * Starts a singleplayer game with seed 42, runs 20 ticks and quits. It then checks the output for
 * the loaded mod, its three entrypoint classes and a mixin summary with zero failures.
 */
package de.quavarix.jmqol;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void theGameLoadsTheModCallsItsEntrypointsAndAppliesEveryMixin(@TempDir Path dir) throws Exception {
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            String out = game.type("tick 20").quit();
            assertTrue(out.contains("[host] loaded mod jmqol"), out);
            assertTrue(out.contains("[host] entrypoint main: de.quavarix.jmqol.JourneyMapBiomeAddon"), out);
            assertTrue(out.contains("[host] entrypoint client: de.quavarix.jmqol.client.JmQolClient"), out);
            assertTrue(out.contains("[host] entrypoint journeymap: de.quavarix.jmqol.client.journeymap.JmQolClientPlugin"), out);
            // Only the end of the mixin summary is matched, so the number of applied mixins can
            // change without breaking the test.
            assertTrue(out.contains(" applied, 0 failed"), out);
        }
    }
}
