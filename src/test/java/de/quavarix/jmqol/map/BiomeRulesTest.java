/*
 * BiomeSearchPlan's ring walk is traced point by point here: it never moves inward, never repeats
 * a point, covers the whole square and reports whether each point is in the circle. Step and size
 * limits are checked for large radii. BiomeCustomization's checks on ids, colour maps, favourite
 * sets and hex text are exercised, along with how atlas colours are resolved for each palette.
 */
package de.quavarix.jmqol.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavarix.jmqol.config.ClientPreferences.Palette;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BiomeRulesTest {
    @Test
    void searchPlanWalksRingsOutwardOverTheWholeSquare() {
        // Radius 100 with step 4 gives rings 0..25 (25 * 4 = 100), and each side has 2 * 25 + 1 =
        // 51 points, hence 51 * 51.
        BiomeSearchPlan plan = new BiomeSearchPlan(100);
        assertEquals(4, plan.step);
        assertEquals(51 * 51, plan.total);
        Set<Long> seen = new HashSet<>();
        int lastRing = 0;
        while (!plan.done()) {
            int x = plan.offsetX(), z = plan.offsetZ();
            // A point's ring is its larger axis offset in steps, and the plan must never return to
            // a smaller ring.
            int ring = Math.max(Math.abs(x), Math.abs(z)) / 4;
            assertTrue(ring >= lastRing && ring <= 25, x + "," + z);
            // z is masked to 32 bits so a negative z does not sign-extend over x in the packed
            // key.
            assertTrue(seen.add((long) x << 32 | (z & 0xFFFFFFFFL)), "visited twice: " + x + "," + z);
            // Squaring in long keeps the exact circle test from overflowing at larger offsets.
            assertEquals((long) x * x + (long) z * z <= 100 * 100, plan.inCircle());
            lastRing = ring;
            plan.advance();
        }
        assertEquals(plan.total, plan.checked());
        assertEquals(plan.total, seen.size());

        // Large radii take coarser steps: always a multiple of 4, and within the update's limits.
        for (int radius : new int[] {1036, 1037, 4096, 65_536}) {
            BiomeSearchPlan big = new BiomeSearchPlan(radius);
            // total is (2 * rings + 1) squared, so the rings come back as (sqrt(total) - 1) / 2:
            // 2601 gives (51 - 1) / 2 = 25.
            int rings = (int) Math.round((Math.sqrt(big.total) - 1) / 2);
            // rings * step >= radius means the outermost ring still reaches the radius despite the
            // coarser step.
            assertTrue(big.step % 4 == 0 && big.step <= 4096 && big.total <= 270_400 && rings * big.step >= radius, radius + ": " + big.step);
        }
    }

    @Test
    void idsColorsAndFavoritesAreValidated() {
        BiomeCustomization.validateId("minecraft:plains");
        BiomeCustomization.validateId("unknown:structure");
        // The refused ids are null, one with no namespace, an upper-case namespace, an empty path
        // and a 257-character id.
        for (String bad : new String[] {null, "plains", "Minecraft:plains", "minecraft:", "a:" + "b".repeat(255)})
            assertThrows(IllegalArgumentException.class, () -> BiomeCustomization.validateId(bad), bad);

        // Null input gives an empty map or set instead of an exception.
        assertEquals(Map.of(), BiomeCustomization.colors(null));
        assertEquals(Set.of(), BiomeCustomization.favorites(null));
        Map<String, Integer> many = new HashMap<>();
        // 65 entries are refused both as colours and as favourites.
        for (int i = 0; i < 65; i++) many.put("mod:biome_" + i, i);
        assertThrows(IllegalArgumentException.class, () -> BiomeCustomization.colors(many));
        assertThrows(IllegalArgumentException.class, () -> BiomeCustomization.favorites(many.keySet()));
        // 0x1000000 is one past the largest 24-bit RGB value, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> BiomeCustomization.colors(Map.of("minecraft:plains", 0x1000000)));
        assertThrows(IllegalArgumentException.class, () -> BiomeCustomization.favorites(Set.of("Plains")));
    }

    @Test
    void hexTextRoundTripsAndBadTextIsRefused() {
        // The alpha byte is dropped and the digits are upper case behind '#'; lower-case input
        // parses as well.
        assertEquals("#12ABEF", BiomeCustomization.hex(0xFF12ABEF));
        assertEquals(0x12ABEF, BiomeCustomization.parseHex("#12abef"));
        // 10 is written as #00000A, padded to six digits, and parses back to 10.
        assertEquals(0x00000A, BiomeCustomization.parseHex(BiomeCustomization.hex(10)));
        for (String bad : new String[] {null, "", "#12345", "#1234567", "#GG0000", "12 456"})
            assertThrows(IllegalArgumentException.class, () -> BiomeCustomization.parseHex(bad), bad);
    }

    @Test
    void atlasColorsAreOpaqueAndCustomOnlyWhereAllowed() {
        Map<String, Integer> custom = Map.of("minecraft:plains", 0x123456);
        // The unavailable id resolves to 0, a fully transparent colour, even when custom colours
        // are allowed.
        assertEquals(0, BiomeCustomization.resolve("jmqol:unavailable", Palette.NATURAL, custom, true));
        assertEquals(0xFF123456, BiomeCustomization.resolve("minecraft:plains", Palette.NATURAL, custom, true));
        for (Palette palette : Palette.values()) {
            // With the last flag false the custom colour is ignored: the result equals an empty
            // custom map with the flag true, and it is opaque for every palette.
            int color = BiomeCustomization.resolve("minecraft:plains", palette, custom, false);
            assertEquals(0xFF, color >>> 24, palette.name());
            assertEquals(color, BiomeCustomization.resolve("minecraft:plains", palette, Map.of(), true));
        }
        // A biome from an unknown namespace still gets an opaque colour.
        assertEquals(0xFF, BiomePalette.color("somemod:glow_marsh") >>> 24);
        assertFalse(BiomePalette.color("minecraft:desert") == BiomePalette.color("minecraft:ocean"));
    }
}
