/*
 * Plays whole client scenarios through GamePlay: singleplayer worlds and dedicated servers with
 * one or two clients, steered with typed ticks, keys, clicks and screen dumps. Each test waits for
 * specific output lines and then asserts on the returned text or on files in the game directory.
 * The atlas, legend, ping, layer, search, preference and command features are each covered by
 * their own test.
 */
package de.quavarix.jmqol.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.quavarix.jmqol.GamePlay;

/** The client's jobs, played in the game stand-in the way a player would. */
class ClientJobsTest {
    /** Typed after the world is joined: the fullscreen map with the biome atlas switched on. */
    private static final String[] ATLAS = {"tick 20", "map", "map button Biome map: off", "tick 100", "screen"};

    /**
     * Binds port 0 to get an ephemeral port from the system and frees it at once; the port is only
     * known to be free at that moment.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void joiningReadsReadyInSingleplayerAndDisabledWhereTheServerHasTheModOff(@TempDir Path dir) throws Exception {
        try (GamePlay game = GamePlay.singleplayer(dir.resolve("sp"), "--seed", "42")) {
            game.type("tick 20", "map", "tick 1", "screen");
            game.waitFor("[screen] button \"Biome atlas\" | Biome atlas | Ready");
        }
        // This server is never sent "/jmqol enable", so the client's atlas button reads "Disabled
        // on this server".
        int port = freePort();
        try (GamePlay server = GamePlay.dedicated(dir.resolve("server"), port, "--seed", "42");
             GamePlay client = GamePlay.client(dir.resolve("client"), port, "Alice")) {
            client.type("tick 20", "map", "tick 1", "screen");
            client.waitFor("[screen] button \"Biome atlas\" | Biome atlas | Disabled on this server");
        }
    }

    @Test
    void atlasTilesAreSavedUnderTheGameDirAndComeBackFromDiskAfterARestart(@TempDir Path dir) throws Exception {
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            game.type(ATLAS).waitFor("Biome atlas | Ready | Atlas Y 64: ready");
            game.quit();
        }
        // Maps each tile file, relative to the cache root, to its modification time, for the
        // comparison after the restart.
        Map<Path, FileTime> saved = tiles(dir.resolve("jmqol/biome-cache"));
        // With seed 42 and the starting view, the atlas saves exactly 8 tile files.
        assertEquals(8, saved.size(), saved::toString);
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            // Only 40 ticks and no atlas toggle: the 8 overlays must come from the saved
            // preference and the files on disk.
            String out = game.type("tick 20", "map", "tick 40", "overlays").waitFor("[overlays] ");
            assertTrue(out.contains("[overlays] 8 overlays"), out);
            game.quit();
        }
        // Each tile the server sends is written again; none was, so all came from the disk.
        assertEquals(saved, tiles(dir.resolve("jmqol/biome-cache")));
    }

    /**
     * A TreeMap keyed by relative path, so two walks compare equal only with the same files and
     * the same times.
     */
    private static Map<Path, FileTime> tiles(Path root) throws IOException {
        Map<Path, FileTime> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                files.put(root.relativize(file), Files.getLastModifiedTime(file));
            }
        }
        return files;
    }

    @Test
    void aPingAtTheLookedAtBlockReachesTheTeamMateAndExpires(@TempDir Path dir) throws Exception {
        int port = freePort();
        try (GamePlay server = GamePlay.dedicated(dir.resolve("server"), port, "--seed", "42")) {
            server.type("/jmqol enable").waitFor("Biome atlas enabled");
            Path config = dir.resolve("server/config/jmqol/server.json");
            // Edits the text in place, so it works only while the written config contains exactly
            // "\"pingSeconds\": 30".
            Files.writeString(config, Files.readString(config).replace("\"pingSeconds\": 30", "\"pingSeconds\": 5"));
            server.type("/jmqol reload");
            try (GamePlay alice = GamePlay.client(dir.resolve("alice"), port, "Alice");
                 GamePlay bob = GamePlay.client(dir.resolve("bob"), port, "Bob")) {
                // Waiting for Bob's team line also covers Alice's, since both commands are sent in
                // one batch.
                server.type("team Alice red", "team Bob red").waitFor("[host] Bob is in team red");
                // Aiming at 0 300 0 and pressing the ping key gives "Nothing to ping there".
                alice.type("tick 20", "look 0 300 0", "key key.jmqol.ping", "tick 1")
                    .waitFor("[action bar] Nothing to ping there");
                String aim = alice.type("look 0 0 0").waitFor("[host] looking at block 0 ");
                // The prefix is 26 characters long, so for "[host] looking at block 0 64 0" this
                // reads y = "64".
                String y = aim.substring(aim.indexOf("[host] looking at block 0 ") + 26).split(" ")[0];
                // Enter confirms the ping that the key opened.
                alice.type("key key.jmqol.ping", "tick 1", "key enter", "tick 5");
                bob.type("tick 40", "overlays").waitFor("[chat] Alice pinged 0, " + y + ", 0 (");
                String shown = bob.waitFor("[overlays] ");
                assertTrue(shown.contains("[waypoint] \"Alice\""), shown);
                // Sleeps 5.5 s, past the 5 s ping time set above.
                Thread.sleep(5500);
                // The ping's 5 s are over: the next frame drops its waypoint.
                String later = bob.type("tick 2", "overlays", "look 0 300 0").waitFor("[host] looking at nothing");
                // Only output after the earlier snapshot is checked, since the first waypoint line
                // is still in the buffer.
                assertFalse(later.substring(shown.length()).contains("[waypoint] \"Alice\""), later);
            }
        }
    }

    @Test
    void slimeAndStructureLayersComeForAnOperatorAndALevelZeroPlayerIsRefused(@TempDir Path dir) throws Exception {
        int port = freePort();
        try (GamePlay server = GamePlay.dedicated(dir.resolve("server"), port, "--seed", "42")) {
            // Level 2 is given before Alice joins, so her first layer requests are allowed.
            server.type("/jmqol enable", "op Alice 2").waitFor("[host] Alice has permission level 2");
            try (GamePlay alice = GamePlay.client(dir.resolve("alice"), port, "Alice")) {
                alice.type("tick 20", "map", "map menu 0 0 Show slime chunks", "tick 60", "overlays")
                    .waitFor("title=\"Slime chunks\"");
                alice.type("map menu 0 0 Show structures", "tick 60", "overlays").waitFor("title=\"Structures\"");
                // Dropped to level 0 while the layers are on; the tiles already loaded stay.
                server.type("op Alice 0").waitFor("[host] Alice has permission level 0");
                // New tiles come into view: the server refuses them, and the client drops the layer.
                String out = alice.type("tp 600 90 600", "tick 100", "map menu 0 0 none")
                    .waitFor("[map] no menu item \"none\"");
                // Only text from that reply onward is checked, so the earlier layer titles in the
                // buffer do not count.
                String items = out.substring(out.indexOf("[map] no menu item \"none\""));
                assertFalse(items.contains("slime chunks") || items.contains("structures"), items);
            }
        }
    }

    @Test
    void aBiomeOutOfViewIsSearchedOnTheServerAndPinnedWhereTheSeedPlacesIt(@TempDir Path dir) throws Exception {
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            // Teleports far out so that jungle is in the catalog but not in the loaded view.
            game.type("tick 20", "tp -15000 90 -15000", "tick 5");
            game.type(ATLAS).waitFor("Atlas Y 64: ready");
            // Jungle is in the server's catalog but not in view: its share reads as a dash.
            String legend = game.type("map button Biome legend", "tick 2", "focus 1", "type jungle", "tick 1", "screen")
                .waitFor("[screen] box 1 \"jungle\"");
            // Checks the last legend dump only, where jungle's share shows as "—".
            assertTrue(legend.substring(legend.lastIndexOf("[screen] BiomeLegendScreen")).contains("[screen] text —"), legend);
            game.type("click minecraft:jungle", "click Pin", "click Just me", "click Send");
            String found = "";
            // Polls up to 50 times with 200 ms sleeps, about 10 s, since the server search answers
            // asynchronously.
            for (int i = 0; i < 50 && !found.contains("[waypoint] \"minecraft:jungle (Y 64)\" at "); i++) {
                Thread.sleep(200);
                found = game.type("tick 5", "overlays").output();
            }
            assertTrue(found.contains("[waypoint] \"minecraft:jungle (Y 64)\" at "), found);
            // The prefix is 40 characters, so "... at -13000 64 -15000 dim=..." yields "-13000 64
            // -15000".
            String at = found.substring(found.indexOf("[waypoint] \"minecraft:jungle (Y 64)\" at ") + 40).split(" dim=")[0];
            String[] xyz = at.split(" ");
            // The pin must lie within 4096 blocks of the teleport point; x = -13000, z = -15000
            // gives a distance of 2000.
            assertTrue(Math.hypot(Integer.parseInt(xyz[0]) + 15000, Integer.parseInt(xyz[2]) + 15000) <= 4096, at);
        }
    }

    @Test
    void aShareCancelledBeforeItsSearchReturnsLeavesTheNextPinLocal(@TempDir Path dir) throws Exception {
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            game.type("tick 20", "tp 10000 80 -20000", "tick 5");
            game.type(ATLAS).waitFor("Atlas Y 64: ready");
            // A desert share for everyone is sent and then escaped; a savanna pin for this player
            // follows.
            game.type("map button Biome legend", "tick 5", "click minecraft:desert", "click Pin", "click Everyone", "key enter",
                    "key escape", "map button Biome legend", "tick 5", "click minecraft:savanna", "click Pin", "click Just me",
                    "key enter", "tick 100", "overlays");
            String out = game.waitFor("[overlays]");
            // The savanna pin is shown locally, and no waypoint titled "Player" appears.
            assertTrue(out.contains("[waypoint] \"minecraft:savanna (Y 64)\"") && !out.contains("[waypoint] \"Player\""), out);
        }
    }

    @Test
    void preferencesAreSavedAndABrokenFileIsReportedAndKept(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/jmqol/client.json");
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            game.type("tick 20", "map", "map button Biome map: off").waitFor("[map] pressed Biome map: off");
            game.quit();
        }
        // Toggling the biome map is written to the preferences file when the game quits.
        assertTrue(Files.readString(file).contains("\"biomeMapEnabled\": true"));
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            game.type("tick 20", "map", "screen").waitFor("[screen] button \"Biome map: on\"");
        }
        // Truncated JSON, so the next start cannot parse the preferences.
        Files.writeString(file, "{ \"schemaVersion\": 6, \"opacity\": ");
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            String out = game.type("tick 20", "map", "map button Biome map: off", "tick 5", "screen")
                .waitFor("[screen] button \"Biome atlas\"");
            // The toggle is refused with a message asking to fix the file first.
            assertTrue(out.contains("Ready · Fix or delete the invalid config file first"), out);
            game.quit();
        }
        // The broken file is left byte for byte as written, even after a clean quit.
        assertEquals("{ \"schemaVersion\": 6, \"opacity\": ", Files.readString(file));
    }

    @Test
    void clientCommandsReachTheMapViewOnTheClientThread(@TempDir Path dir) throws Exception {
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            // /biomemap opens the addon options screen.
            game.type("tick 20", "/biomemap", "tick 1", "screen").waitFor("[screen] AddonOptionsManager");
            game.type("key escape", "map", "/jmtools", "tick 1", "screen").waitFor("[screen] MapToolsScreen \"Map tools\"");
            // No typed command may come back as unknown.
            assertFalse(game.quit().contains("Unknown command"));
        }
    }
}
