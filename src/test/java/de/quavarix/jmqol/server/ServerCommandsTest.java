/*
 * End-to-end tests of the /jmqol commands. Single-player games cover status, enable and disable,
 * levels and reload. A dedicated server with two wire clients checks that only operators may edit
 * and that access reports name only online players. Expected replies are compared against the chat
 * lines pulled from each game's output, and config/jmqol/server.json is read to confirm what was
 * saved.
 */
package de.quavarix.jmqol.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavarix.jmqol.GamePlay;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /jmqol commands typed into the game stand-in. */
class ServerCommandsTest {
    private static List<String> chat(String out) {
        // Keeps only chat lines and strips the seven-character "[chat] " prefix.
        return out.lines().filter(l -> l.startsWith("[chat] ")).map(l -> l.substring(7)).toList();
    }

    @Test
    void statusFollowsDisableAndEnableAndTheFileIsWritten(@TempDir Path dir) throws Exception {
        try (GamePlay g = GamePlay.singleplayer(dir, "--seed", "42")) {
            // Status, disable, then status again. Each command gets its own tick, so each reply
            // shows up in order.
            g.type("tick 20", "/jmqol status", "tick", "/jmqol disable", "tick", "/jmqol status", "tick");
            // Waits for the disable reply so the file has been written before it is read.
            g.waitFor("[chat] Biome data disabled on the server (operators only)");
            Path file = dir.resolve("config/jmqol/server.json");
            assertTrue(Files.readString(file).contains("\"worldgenEnabled\": false"), Files.readString(file));
            g.type("/jmqol enable", "tick");
            // The four replies: first status, disable, second status, then the later enable.
            assertEquals(List.of("Biome atlas enabled (everyone (0))", "Biome data disabled on the server (operators only)",
                    "Biome data disabled on the server (operators only)", "Biome atlas enabled (everyone (0))"),
                    chat(g.quit()));
            assertTrue(Files.readString(file).contains("\"worldgenEnabled\": true"));
        }
    }

    @Test
    void levelsAreListedChangedSavedAndBadWordsRefused(@TempDir Path dir) throws Exception {
        try (GamePlay g = GamePlay.singleplayer(dir, "--seed", "42")) {
            // Lists the levels, sets slime_chunks, tries a bad level word and an unknown feature,
            // sets worldgen, then lists again.
            g.type("tick 20", "/jmqol level", "tick", "/jmqol level slime_chunks everyone", "tick",
                    "/jmqol level slime_chunks sometimes", "tick", "/jmqol level nothing everyone", "tick",
                    "/jmqol level worldgen operators", "tick", "/jmqol level", "tick");
            List<String> chat = chat(g.quit());
            // Nine rows in the first listing, four replies to the edits, nine rows in the second
            // listing.
            assertEquals(9 + 4 + 9, chat.size(), chat.toString());
            // Index 5 is slime_chunks in the first listing, which follows the order checked below.
            assertEquals("slime_chunks: operators (2)", chat.get(5));
            assertEquals("BiomeMap: slime_chunks now needs everyone (0)", chat.get(9));
            // The bad word is upper-cased and the enum lookup's own error text is passed on.
            assertEquals("BiomeMap: No enum constant de.quavarix.jmqol.config.AccessLevel.SOMETIMES", chat.get(10));
            assertEquals("BiomeMap: Unknown feature nothing", chat.get(11));
            // worldgen can be set, although it is not one of the nine listed rows.
            assertEquals("BiomeMap: worldgen now needs operators (2)", chat.get(12));
            // Indices 13 to 21 are the second listing.
            assertEquals(List.of("full_map: operators (2)", "fog_band: operators (2)", "fog_full: operators (2)",
                    "relief: operators (2)", "search: operators (2)", "slime_chunks: operators (2)",
                    "structures: operators (2)", "map_pings: everyone (0)", "broadcast_pings: everyone (0)"),
                    chat.subList(13, 22));
            assertTrue(Files.readString(dir.resolve("config/jmqol/server.json")).contains("\"slimeChunks\": \"OPERATORS\""));
        }
    }

    @Test
    void reloadRefusesAnOutOfRangeFileKeepsItAndRecoversAfterRepair(@TempDir Path dir) throws Exception {
        try (GamePlay g = GamePlay.singleplayer(dir, "--seed", "42")) {
            g.type("tick 20", "/jmqol disable", "tick");
            g.waitFor("[chat] Biome data disabled");
            Path file = dir.resolve("config/jmqol/server.json");
            // The good file also turns worldgen back on, so a successful reload reports the atlas
            // as enabled.
            String good = Files.readString(file).replace("\"worldgenEnabled\": false", "\"worldgenEnabled\": true");
            // maxConcurrentJobs 9 is out of range. Reload must refuse this file and leave it
            // untouched on disk.
            String bad = good.replaceFirst("\"maxConcurrentJobs\": \\d+", "\"maxConcurrentJobs\": 9");
            Files.writeString(file, bad);
            g.type("/jmqol reload", "tick", "/jmqol enable", "tick");
            g.waitFor("Repair and reload");
            // The refused reload did not rewrite the file.
            assertEquals(bad, Files.readString(file));
            Files.writeString(file, good);
            g.type("/jmqol reload", "tick");
            // While the configuration is invalid, enable is refused. After the repair, the reload
            // reports the enabled status.
            assertEquals(List.of("Biome data disabled on the server (operators only)", "Invalid configuration",
                    "BiomeMap: Repair and reload the invalid configuration first.", "Biome atlas enabled (everyone (0))"),
                    chat(g.quit()));
        }
    }

    @Test
    void onADedicatedServerOnlyOpsEditAndAccessNamesOnlinePlayers(@TempDir Path dir) throws Exception {
        int port = WireClient.freePort();
        try (GamePlay server = GamePlay.dedicated(dir, port, "--seed", "7");
                WireClient alice = WireClient.join(port, "Alice"); WireClient bob = WireClient.join(port, "Bob")) {
            // Bob joins after Alice, so once he is in both clients are online.
            server.waitFor("Bob joined the game");
            server.type("/jmqol status");
            server.waitFor("Biome data disabled on the server (operators only)");
            bob.command("jmqol enable");
            // Without operator rights the command does not exist for Bob.
            bob.message("Unknown or incomplete command");
            server.type("op Alice 4");
            server.waitFor("Alice has permission level 4");
            alice.command("jmqol enable");
            alice.message("Biome atlas enabled (everyone (0))");
            alice.command("jmqol access Bob");
            // Bob has level 0, so features at the operator level are denied and everyone-level
            // ones are allowed.
            alice.message("Bob: permission level 0, may edit settings: false. Allowed: full_map, fog_band, fog_full, relief,"
                    + " search, map_pings, broadcast_pings. Denied: slime_chunks, structures");
            alice.command("jmqol access Carol");
            // Carol never joined, so no player is found.
            alice.message("No player was found");
        }
    }
}
