/*
 * Runs the server's map, discovery, overlay, ping and policy payloads end to end. Each test starts
 * a dedicated server with seed 7 in a temporary directory and connects one or more WireClient
 * players. It types console commands such as /jmqol enable, sends payloads, and awaits the
 * replies, matched by type and usually by request id. Replies must carry the session taken from
 * the latest Capabilities, so the tests fetch it again after a policy change. Some tests also
 * check files the server writes under that directory: the cache identity, config/jmqol/server.json
 * and a per-player exploration save.
 */
package de.quavarix.jmqol.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavarix.jmqol.GamePlay;
import de.quavarix.jmqol.map.MapPings;
import de.quavarix.jmqol.map.SlimeChunks;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.network.AccessPayloads;
import de.quavarix.jmqol.network.DiscoveryPayloads;
import de.quavarix.jmqol.network.MapPayloads;
import de.quavarix.jmqol.network.OverlayPayloads;
import de.quavarix.jmqol.network.PingPayloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The payload jobs of the server part, played by clients over the dedicated game stand-in's sockets. */
class ServerPayloadsTest {
    private static final List<String> OVERWORLD = List.of("minecraft:desert", "minecraft:forest", "minecraft:jungle",
            "minecraft:ocean", "minecraft:plains", "minecraft:savanna", "minecraft:snowy_plains", "minecraft:snowy_taiga",
            "minecraft:taiga");
    /**
     * Passed to the server as --seed and reused at the slime check to recompute each chunk's
     * expected bit.
     */
    private static final long SEED = 7;

    /** The current session: a hello's answer, or a later one that a policy change sent. */
    private static UUID session(WireClient c) {
        c.send(new MapPayloads.Hello(2));
        UUID session = c.await(MapPayloads.Capabilities.TYPE, cap -> cap.allowed()).session();
        // After the first allowed answer, this keeps taking further Capabilities that arrive
        // within 500 ms and keeps the last one's session. A policy change pushes a new one, and
        // the loop ends only when within returns null.
        for (MapPayloads.Capabilities next; (next = c.within(MapPayloads.Capabilities.TYPE, x -> true, 500)) != null; ) {
            session = next.session();
        }
        return session;
    }

    /**
     * samples is read as a 64-wide row-major grid of indices into biomes(). The row is floorDiv(z
     * - minZ, step) and the column is floorDiv(x - minX, step); with minX = minZ = 0 and step 4,
     * the point x = 10, z = 5 gives row 1, column 2 and index 66.
     */
    private static int sample(MapPayloads.Result r, int x, int z) {
        return r.samples()[Math.floorDiv(z - r.key().minZ(), r.key().step()) * 64 + Math.floorDiv(x - r.key().minX(), r.key().step())];
    }

    @Test
    void helloTilesHeightsAndTheirRefusals(@TempDir Path dir) throws Exception {
        int port = WireClient.freePort();
        try (GamePlay server = GamePlay.dedicated(dir, port, "--seed", "" + SEED); WireClient c = WireClient.join(port, "Alice")) {
            c.send(new MapPayloads.Hello(2));
            // Before the feature is enabled, a Hello is answered with the reason DISABLED.
            assertEquals("DISABLED", c.await(MapPayloads.Capabilities.TYPE, x -> true).reason());
            server.type("/jmqol enable");
            // Enabling pushes a READY Capabilities without the client sending another Hello.
            MapPayloads.Capabilities caps = c.await(MapPayloads.Capabilities.TYPE, x -> true);
            assertEquals("READY", caps.reason());
            assertEquals(List.of("minecraft:overworld", "minecraft:the_nether"), caps.dimensions().stream().map(MapPayloads.Dimension::id).toList());
            // Alice is not an operator in this test, so the access info matched to her session
            // reports level 0.
            assertEquals(0, c.await(AccessPayloads.AccessInfo.TYPE, a -> a.session().equals(caps.session())).level());
            assertEquals(caps.session(), c.await(MapPayloads.CacheIdentity.TYPE, x -> true).session());
            assertTrue(Files.isRegularFile(dir.resolve("saves/world/data/jmqol-cache-identity.bin")));
            UUID s = caps.session();

            TileKey key = new TileKey("minecraft:overworld", 64, 1, -2, 3);
            c.send(new MapPayloads.Request(s, 1, key));
            MapPayloads.Result tile = c.await(MapPayloads.Result.TYPE, r -> r.id() == 1);
            // The biome palette must use only overworld ids and hold more than one of them for
            // this tile.
            assertTrue(OVERWORLD.containsAll(tile.biomes()) && tile.biomes().size() > 1, tile.biomes().toString());
            c.send(new MapPayloads.HeightRequest(s, 2, key, MapPayloads.Purpose.FULL_MAP, 0));
            // For this seed and key, every height sample is expected to lie between 40 and 100
            // inclusive.
            for (short h : c.await(MapPayloads.Heights.TYPE, r -> r.id() == 2).values()) {
                assertTrue(h >= 40 && h <= 100, "height " + h);
            }
            // Changing the 64 of an otherwise valid key to 500 is refused with DIMENSION_Y.
            c.send(new MapPayloads.Request(s, 3, new TileKey("minecraft:overworld", 500, 0, 0, 0)));
            assertEquals("DIMENSION_Y", c.await(MapPayloads.Failure.TYPE, f -> f.id() == 3).reason());
            // A session the server never issued is refused with SESSION, even with a valid key.
            c.send(new MapPayloads.Request(UUID.randomUUID(), 4, key));
            assertEquals("SESSION", c.await(MapPayloads.Failure.TYPE, f -> f.id() == 4).reason());
            // The fog band purpose is refused with FEATURE_DENIED under the policy in force here.
            c.send(new MapPayloads.HeightRequest(s, 5, key, MapPayloads.Purpose.FOG_BAND, 600));
            assertEquals("FEATURE_DENIED", c.await(MapPayloads.Failure.TYPE, f -> f.id() == 5).reason());

            // A cancelled request frees its id; without the cancel the same id is a duplicate.
            TileKey far = new TileKey("minecraft:overworld", 64, 0, 40, 40);
            c.send(new MapPayloads.Request(s, 6, far));
            c.send(new MapPayloads.Cancel(s, 6));
            c.send(new MapPayloads.Request(s, 6, far));
            // The third send reuses id 6 while the re-sent request is still pending, so only this
            // one should fail.
            c.send(new MapPayloads.Request(s, 6, far));
            assertEquals("DUPLICATE", c.await(MapPayloads.Failure.TYPE, f -> f.id() == 6).reason());
            c.await(MapPayloads.Result.TYPE, r -> r.id() == 6);
            assertTrue(c.within(MapPayloads.Failure.TYPE, f -> f.id() == 6, 500) == null);

            // A burst fills the queue (BUSY) and then empties the token bucket (RATE_LIMIT).
            for (int i = 100; i < 140; i++) {
                // Forty requests, ids 100 to 139, each on a distinct tile (x 100 to 139, z 90).
                // Awaiting BUSY and then RATE_LIMIT leaves the other replies in the client
                // backlog.
                c.send(new MapPayloads.Request(s, i, new TileKey("minecraft:overworld", 64, 0, i, 90)));
            }
            c.await(MapPayloads.Failure.TYPE, f -> f.reason().equals("BUSY"));
            c.await(MapPayloads.Failure.TYPE, f -> f.reason().equals("RATE_LIMIT"));

            c.send(new MapPayloads.Hello(3));
            // Only protocol version 2 is accepted; version 3 gets a Capabilities with reason
            // VERSION.
            assertEquals("VERSION", c.await(MapPayloads.Capabilities.TYPE, x -> true).reason());
        }
    }

    @Test
    void catalogAndSearchFindTheBiome(@TempDir Path dir) throws Exception {
        int port = WireClient.freePort();
        try (GamePlay server = GamePlay.dedicated(dir, port, "--seed", "" + SEED); WireClient c = WireClient.join(port, "Alice")) {
            server.type("/jmqol enable");
            UUID s = session(c);
            TileKey context = new TileKey("minecraft:overworld", 64, 0, 0, 0);
            // The catalog is requested with a level-0 tile at the origin as context.
            c.send(new DiscoveryPayloads.CatalogRequest(s, context));
            assertEquals(OVERWORLD, c.await(DiscoveryPayloads.Catalog.TYPE, x -> true).biomes());
            // Request id 9 searches for desert starting at block 0, 0. The await skips SEARCHING
            // progress updates and takes the first final state.
            c.send(new DiscoveryPayloads.SearchRequest(s, 9, context, 0, 0, "minecraft:desert"));
            DiscoveryPayloads.SearchUpdate found = c.await(DiscoveryPayloads.SearchUpdate.TYPE,
                    u -> u.state() != DiscoveryPayloads.State.SEARCHING);
            assertEquals(DiscoveryPayloads.State.FOUND, found.state());
            // floorDiv treats a level-0 tile as 256 blocks and rounds negatives down, so x = -10
            // gives tile -1 rather than 0.
            TileKey at = new TileKey("minecraft:overworld", 64, 0, Math.floorDiv(found.x(), 256), Math.floorDiv(found.z(), 256));
            c.send(new MapPayloads.Request(s, 10, at));
            MapPayloads.Result tile = c.await(MapPayloads.Result.TYPE, r -> r.id() == 10);
            // The sample at the found block must be desert, which proves the search result and the
            // tile agree.
            assertEquals("minecraft:desert", tile.biomes().get(sample(tile, found.x(), found.z())));
        }
    }

    @Test
    void slimeAndStructureTilesNeedTheirLevelAndFollowTheSeed(@TempDir Path dir) throws Exception {
        int port = WireClient.freePort();
        try (GamePlay server = GamePlay.dedicated(dir, port, "--seed", "" + SEED); WireClient c = WireClient.join(port, "Alice")) {
            server.type("/jmqol enable");
            UUID s = session(c);
            TileKey key = new TileKey("minecraft:overworld", 64, 2, 0, -1);
            c.send(new OverlayPayloads.SlimeRequest(s, 1, key));
            // With the default levels, both overlays answer with a tile whose state is DENIED
            // rather than with a Failure.
            assertEquals(OverlayPayloads.SlimeState.DENIED, c.await(OverlayPayloads.SlimeTile.TYPE, t -> t.id() == 1).state());
            c.send(new OverlayPayloads.StructureRequest(s, 2, key));
            assertEquals(OverlayPayloads.StructureState.DENIED, c.await(OverlayPayloads.StructureTile.TYPE, t -> t.id() == 2).state());

            server.type("/jmqol level slime_chunks everyone", "/jmqol level structures everyone");
            server.waitFor("structures now needs everyone");
            s = session(c);
            c.send(new OverlayPayloads.SlimeRequest(s, 3, key));
            OverlayPayloads.SlimeTile slime = c.await(OverlayPayloads.SlimeTile.TYPE, t -> t.id() == 3);
            assertEquals(OverlayPayloads.SlimeState.READY, slime.state());
            int first = SlimeChunks.firstChunkX(key);
            int firstZ = SlimeChunks.firstChunkZ(key);
            // This walks the tile's square of chunks, side(key) by side(key), starting at its
            // first chunk coordinates.
            for (int cz = firstZ; cz < firstZ + SlimeChunks.side(key); cz++) {
                for (int cx = first; cx < first + SlimeChunks.side(key); cx++) {
                    // The ^ binds after all the additions, so it applies to the whole sum. The
                    // terms cx*cx*4987142, cx*5947611 and cz*389711 are computed in int and can
                    // wrap before widening, while cz*cz is widened before the long multiply. A
                    // chunk is slime when nextInt(10) is 0.
                    boolean expected = new Random(SEED + cx * cx * 4987142 + cx * 5947611 + (long) (cz * cz) * 4392871L
                            + cz * 389711 ^ 987234911L).nextInt(10) == 0;
                    assertEquals(expected, SlimeChunks.get(key, slime.bits(), cx, cz), cx + "," + cz);
                }
            }
            c.send(new OverlayPayloads.StructureRequest(s, 4, key));
            OverlayPayloads.StructureTile marks = c.await(OverlayPayloads.StructureTile.TYPE, t -> t.id() == 4);
            assertEquals(OverlayPayloads.StructureState.READY, marks.state());
            assertFalse(marks.marks().isEmpty());
            Set<String> seen = new HashSet<>();
            for (OverlayPayloads.StructureMark m : marks.marks()) {
                // floorMod keeps negative coordinates aligned too: -32 gives 0, while -20 gives 12
                // and fails.
                assertEquals(0, Math.floorMod(m.minX(), 16));
                // Two marks with the same min x and z would fail, so each chunk holds at most one
                // structure start.
                assertTrue(seen.add(m.minX() + "," + m.minZ()), "one start per chunk");
                assertTrue(m.structure().startsWith("minecraft:"), m.structure());
            }
        }
    }

    @Test
    void pingsReachTeamMatesAndEditorsChangeThePolicy(@TempDir Path dir) throws Exception {
        int port = WireClient.freePort();
        try (GamePlay server = GamePlay.dedicated(dir, port, "--seed", "" + SEED);
                WireClient alice = WireClient.join(port, "Alice"); WireClient bob = WireClient.join(port, "Bob");
                WireClient carol = WireClient.join(port, "Carol")) {
            // The team and op commands run only once all three players are on the server.
            server.waitFor("Carol joined the game");
            server.type("team Alice red", "team Bob red", "team Carol blue", "/jmqol enable", "op Alice 4");
            server.waitFor("Alice has permission level 4");
            UUID a = session(alice);
            // The ping is sent at block 10, 70, 20 to the TEAM audience, with null as the last
            // argument.
            alice.send(new PingPayloads.PingSend("minecraft:overworld", 10, 70, 20, MapPings.Audience.TEAM, null));
            PingPayloads.TeamPing ping = bob.await(PingPayloads.TeamPing.TYPE, x -> true);
            // Bob shares the red team, so he gets Alice's name, the x and z, and the red team
            // color 0xFF5555.
            assertEquals(List.of("Alice", 10, 20, 0xFF5555), List.of(ping.name(), ping.x(), ping.z(), ping.color()));
            // Carol is on the blue team, so no ping may reach her within a second.
            assertTrue(carol.within(PingPayloads.TeamPing.TYPE, x -> true, 1000) == null);

            UUID b = session(bob);
            bob.send(new MapPayloads.PolicyChange(b, Map.of("rules.levels.relief", "OPERATORS")));
            // Policy changes carry no request id, so their failures arrive with id
            // Integer.MIN_VALUE. Bob is not an operator and gets ADMIN_DENIED.
            assertEquals("ADMIN_DENIED", bob.await(MapPayloads.Failure.TYPE, f -> f.id() == Integer.MIN_VALUE).reason());
            alice.send(new MapPayloads.PolicyChange(a, Map.of("rules.fixedY", "99999")));
            // Alice has permission level 4, but the value 99999 for rules.fixedY is rejected as
            // ADMIN_INVALID.
            assertEquals("ADMIN_INVALID", alice.await(MapPayloads.Failure.TYPE, f -> f.id() == Integer.MIN_VALUE).reason());
            alice.send(new MapPayloads.PolicyChange(a, Map.of("rules.levels.relief", "OPERATORS")));
            // A valid change reaches other players as a new Capabilities whose policy JSON holds
            // the new level. The contains check relies on the exact "key": "value" spacing.
            assertTrue(bob.await(MapPayloads.Capabilities.TYPE, x -> true).policyJson().contains("\"relief\": \"OPERATORS\""));
            assertTrue(Files.readString(dir.resolve("config/jmqol/server.json")).contains("\"relief\": \"OPERATORS\""));
        }
    }

    @Test
    void fogBandSamplesOnlyNearChunksSentAndExplorationIsSaved(@TempDir Path dir) throws Exception {
        int port = WireClient.freePort();
        try (GamePlay server = GamePlay.dedicated(dir, port, "--seed", "" + SEED); WireClient c = WireClient.join(port, "Alice")) {
            server.type("/jmqol enable");
            UUID s = session(c);
            TileKey away = new TileKey("minecraft:overworld", 64, 0, 20, 0);
            // The player is far from tile 20, 0, so a fog band result carries only the
            // jmqol:unavailable id.
            c.send(new MapPayloads.Request(s, 1, away, MapPayloads.Purpose.FOG_BAND, 0));
            assertEquals(List.of("jmqol:unavailable"), c.await(MapPayloads.Result.TYPE, r -> r.id() == 1).biomes());
            // Moves Alice to the center of that tile: x = 20 * 256 + 128 = 5248, z = 128, at
            // height 80.
            c.move(20 * 256 + 128, 80, 128);
            c.send(new MapPayloads.Request(s, 2, away, MapPayloads.Purpose.FOG_BAND, 0));
            List<String> after = c.await(MapPayloads.Result.TYPE, r -> r.id() == 2).biomes();
            assertFalse(after.contains("jmqol:unavailable"), after.toString());
            // close sends LEAVE, which triggers the save of Alice's exploration, keyed by her
            // offline UUID.
            c.close();
            server.waitFor("Alice left the game");
            Path saved = dir.resolve("saves/world/data/jmqol-exploration/" + net.minecraft.server.level.ServerPlayer.offlineId("Alice") + ".bin");
            // The file may appear after the leave message, so the test polls up to 100 times 50
            // ms, about 5 seconds.
            for (int i = 0; i < 100 && !Files.exists(saved); i++) {
                Thread.sleep(50);
            }
            assertTrue(Files.isRegularFile(saved));
        }
    }
}
