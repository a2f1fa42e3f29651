/*
 * Each test scripts a game session through GamePlay in a temporary folder, typing command lines
 * and reading back the text log that quit returns plus any screenshots written there. Assertions
 * search that log for overlay lists, screen texts and chat, or compare screenshot pixels. px turns
 * a block offset from the player into a pixel around the screen centre 427, 240 at one pixel per
 * block. Most tests use play, which runs one whole script; tests that must edit files, wait in
 * real time or run a server and a client keep the session open themselves.
 */
package de.quavarix.jmqol.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavarix.jmqol.GamePlay;
import de.quavarix.jmqol.config.ClientPreferences;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map jobs, played through the game stand-in in singleplayer (seed 42, the player starts at 0.5, 0.5). */
class MapJobsTest {
    /**
     * A fresh temporary folder holds each test's world, config files and screenshots.
     */
    @TempDir
    Path dir;

    /**
     * The session is closed by try-with-resources even when a line fails, and the log returned by
     * quit is the text the assertions search.
     */
    private String play(String... lines) throws IOException {
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            return game.type(lines).quit();
        }
    }

    /**
     * The "screenshot name" command writes into the temporary folder, so the image is read back
     * from there.
     */
    private BufferedImage shot(String name) throws IOException {
        return ImageIO.read(dir.resolve(name).toFile());
    }

    /** The screenshot pixel of a block on the fullscreen map (1 pixel per block, centred on the player). */
    private static int px(BufferedImage image, int x, int z) {
        // The mask drops alpha so only RGB is compared. Block (30, 40) maps to pixel (457, 280).
        return image.getRGB(427 + x, 240 + z) & 0xFFFFFF;
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces so a match at the very end still counts, and quote
        // makes the text literal: "a|b|" split on "|" gives 3 pieces, so the count is 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void theAtlasCoversTheMapInBiomeColoursAndItsButtonHidesAndShowsIt() throws IOException {
        // base.png is taken with the atlas off, atlas.png after it is switched on and the pointer
        // is moved to 30, 40, and off.png after it is switched off again.
        String out = play("tick 40", "map", "tick 2", "screenshot base.png", "map button Biome map: off", "tick 60",
                "overlays", "map move 30 40", "screen", "screenshot atlas.png", "map button Biome map: on", "tick 5",
                "overlays", "screenshot off.png");
        assertTrue(count(out, "ImageOverlay mod=jmqol title=\"Biome atlas\" ui=Fullscreen") >= 4, out);
        // After the second toggle the overlay list is empty.
        assertTrue(out.contains("[overlays] 0 overlays"), out);
        BufferedImage base = shot("base.png");
        BufferedImage atlas = shot("atlas.png");
        BufferedImage off = shot("off.png");
        // The atlas is drawn over the explored map and beyond it, and is gone again once toggled off.
        assertNotEquals(px(base, 30, 40), px(atlas, 30, 40));
        assertNotEquals(px(base, -380, -200), px(atlas, -380, -200));
        assertEquals(px(base, 30, 40), px(off, 30, 40));
        // The hovered block's biome is painted in its atlas colour.
        String biome = out.substring(out.indexOf("[screen] text Biome: ") + 21).lines().findFirst().orElseThrow();
        // The expected colour uses the NATURAL palette with no custom colours, and each channel
        // may differ by up to 60.
        int expected = BiomeCustomization.resolve(biome, ClientPreferences.Palette.NATURAL, java.util.Map.of(), false) & 0xFFFFFF;
        assertClose(expected, px(atlas, 30, 40), 60);
    }

    @Test
    void withTheMapClosedTheAtlasShowsOnTheMinimapAsPolygonsThatAreNotCulled() throws IOException {
        // At 128, 128 no corner of the tile under the player lies inside the minimap's bounds.
        String out = play("tick 20", "/biomemap", "tick 1", "click Minimap: Off", "click Biome map: Off", "tick 1",
                "click Close", "tp 128 70 128", "tick 80", "overlays");
        // The overlay's bounds are the tile from 0, 0 to 256, 256 that holds the player.
        assertTrue(out.contains("PolygonOverlay mod=jmqol title=\"Biome atlas\" ui=Minimap dim=minecraft:overworld order=100 bounds=0,0..256,256"), out);
        assertTrue(out.contains("minimap=drawn"), out);
        assertFalse(out.contains("minimap=culled"), out);
    }

    @Test
    void theStatusLineShowsTheSummaryAndTheCornerHudShowsPositionBiomeAndScaleUnlessHidden() throws IOException {
        // The pointer hovers at 30, 40 and then at 200, 0 with the info box at its default. The
        // box is then switched through the settings screen, and 30, 40 is hovered again.
        String out = play("tick 40", "map", "map button Biome map: off", "tick 60", "map move 30 40", "tick 2", "screen",
                "map move 200 0", "tick 2", "screen", "/biomemap", "tick 1", "click Map info box: On", "tick 1", "click Close",
                "map", "map move 30 40", "tick 2", "screen");
        // The log is cut at the info-box click: the text before it was shown with the box on, the
        // text after it with the box off.
        String shown = out.substring(0, out.indexOf("[screen] clicked Map info box"));
        String biome = shown.substring(shown.indexOf("[screen] text Biome: ") + 21).lines().findFirst().orElseThrow();
        assertTrue(shown.contains("[screen] text Atlas Y 64: " + biome), shown);
        assertTrue(shown.contains("[screen] text X 30, Z 40"), shown);
        // 100 m is the scale bar at the default zoom, which grows to 200 m in the zoomed-out test.
        assertTrue(shown.contains("[screen] text 100 m"), shown);
        // Beyond the chunks the server sent (view distance 10), the HUD falls back to the prediction.
        assertTrue(shown.contains("[screen] text Biome (predicted): "), shown);
        String hidden = out.substring(out.indexOf("[screen] clicked Map info box"));
        assertFalse(hidden.contains("[screen] text X 30, Z 40"), hidden);
        // With the box hidden, the coordinates are gone but the atlas status line still names the
        // biome.
        assertTrue(hidden.contains("[screen] text Atlas Y 64: " + biome), hidden);
    }

    @Test
    void fogCoversUnexploredLandClearsWhereThePlayerWasAndTheExplorationIsSaved() throws IOException {
        // base.png is taken before fog is switched on and fog.png after it, so the two can be
        // compared pixel by pixel.
        String out = play("tick 40", "map", "tick 2", "screenshot base.png", "map button Fog: Off", "tick 40",
                "screenshot fog.png", "screen", "overlays");
        assertTrue(out.contains("[screen] button \"Fog: Pixelated\""), out);
        assertTrue(count(out, "ImageOverlay mod=jmqol title=\"WarFog\"") >= 4, out);
        BufferedImage base = shot("base.png");
        BufferedImage fog = shot("fog.png");
        // 20, 20 lies in land the player has already explored, so only a tolerance of 8 per
        // channel is allowed.
        assertClose(px(base, 20, 20), px(fog, 20, 20), 8);
        // Points far off in two directions must both differ from the unfogged map.
        assertNotEquals(px(base, -400, -200), px(fog, -400, -200));
        assertNotEquals(px(base, 300, 200), px(fog, 300, 200));
        // The exploration index is written to the addon's data folder, and the map's own day tile
        // for region 0,0 exists too.
        assertTrue(Files.size(dir.resolve("journeymap/data/sp/world/addon-data/jmqol/exploration-v2.bin")) > 0);
        assertTrue(Files.exists(dir.resolve("journeymap/data/sp/world/overworld/day/0,0.png")));
    }

    @Test
    void zoomedOutTheFogIsReadFromTheReducedTexturesAndTheScaleBarGrows() throws IOException {
        // The fog is switched on, the map is reopened and zoomed out twice before the screenshot.
        String out = play("tick 40", "map", "tick 2", "map button Fog: Off", "map close", "map", "map zoom out",
                "map zoom out", "tick 60", "screen", "screenshot lod.png");
        assertTrue(out.contains("[screen] text 200 m"), out);
        BufferedImage lod = shot("lod.png");
        // A quarter pixel per block: the explored land around the player is clear, land 600 blocks away fogged.
        int explored = lod.getRGB(427 + 5, 240 + 5);
        int fogged = lod.getRGB(427 - 150, 240 - 75);
        // Explored land must have more green than blue, and fogged land more blue than green.
        assertTrue((explored >> 8 & 0xFF) > (explored & 0xFF) && (fogged >> 8 & 0xFF) < (fogged & 0xFF),
                String.format("#%06x, #%06x", explored & 0xFFFFFF, fogged & 0xFFFFFF));
    }

    @Test
    void fogOnTheMinimapClearsWhereThePlayerHasBeen() throws IOException {
        play("tick 40", "/biomemap", "tick 1", "click Minimap: Off", "click Fog mode: Off", "tick 2", "click Close",
                "tick 40", "screenshot minimap.png");
        // Beside the player's marker in the minimap (top right, 192 pixels wide): the mapped land, not fog.
        int rgb = shot("minimap.png").getRGB(854 - 6 - 96 + 20, 6 + 96 + 20);
        // A green channel above 90 is taken as mapped land rather than fog.
        assertTrue((rgb >> 8 & 0xFF) > 90, String.format("#%06x", rgb & 0xFFFFFF));
    }

    @Test
    void bandFogFetchesServerTilesAndShowsBiomesFadingAwayFromExploredLand() throws IOException {
        // The fog mode button is clicked by its current label twice, stepping it from Off past
        // Opaque.
        String out = play("tick 40", "/biomemap", "tick 1", "click Fog mode: Off", "click Fog mode: Opaque", "tick 2",
                "click Close", "map", "tick 60", "screen", "screenshot band.png");
        // "ready" on the status line means the server's tiles have arrived.
        assertTrue(out.contains("[screen] text Atlas Y 64: ready"), out);
        BufferedImage band = shot("band.png");
        // 200 blocks west must be brighter than 420 blocks west by more than 30, so the biomes
        // fade with distance from explored land.
        assertTrue(brightness(px(band, -200, 0)) > brightness(px(band, -420, 0)) + 30);
    }

    private static int brightness(int rgb) {
        // The sum of the three channels, from 0 to 765.
        return (rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF);
    }

    @Test
    void thePopupMenuShowsAndHidesSlimeChunks() throws IOException {
        // The slime layer is switched through the map's popup menu at 20, 20, and screenshots are
        // taken before it is shown, while it is shown and after it is hidden.
        String out = play("op Player 4", "tick 40", "map", "map button Biome map: off", "tick 60", "screenshot atlas.png",
                "map menu 20 20 Show slime chunks", "tick 40", "screenshot slime.png", "map menu 20 20 Hide slime chunks",
                "tick 40", "screenshot hidden.png");
        assertTrue(out.contains("[map] menu item Hide slime chunks"), out);
        BufferedImage atlas = shot("atlas.png");
        BufferedImage slime = shot("slime.png");
        BufferedImage hidden = shot("hidden.png");
        int marked = 0;
        int left = 0;
        // Above the corner HUD, which the menu's pointer brings up.
        for (int z = -200; z < 150; z += 4) {
            for (int x = -400; x < 400; x += 4) {
                if (px(slime, x, z) != px(atlas, x, z)) {
                    marked++;
                }
                if (px(hidden, x, z) != px(atlas, x, z)) {
                    left++;
                }
            }
        }
        // More than 200 sampled pixels must change while the layer is shown, and fewer than a
        // tenth of that number may still differ after it is hidden.
        assertTrue(marked > 200 && left < marked / 10, "slime pixels: " + marked + ", after hiding: " + left);
    }

    @Test
    void slimeChunksAndStructuresArriveWhileTheMapStaysOpenWithTheAtlasOffAndWithNoLayerTheMapPauses() throws IOException {
        // The map stays open with the atlas never switched on, first with structures and then with
        // slime chunks shown, each followed by an overlay list.
        String out = play("op Player 4", "tick 40", "map", "map menu 0 0 Show structures", "tick 150", "overlays",
                "map menu 0 0 Hide structures", "map menu 0 0 Show slime chunks", "tick 150", "overlays",
                "map menu 0 0 Hide slime chunks", "tick 5", "/jmqol status", "tick 20", "map close", "tick 5");
        // The first list must hold the Structures overlay, and the text up to the second list must
        // hold Slime chunks.
        int first = out.indexOf("[overlays]");
        assertTrue(out.substring(0, first).contains("title=\"Structures\""), out);
        assertTrue(out.substring(first, out.indexOf("[overlays]", first + 1)).contains("title=\"Slime chunks\""), out);
        // The "Biome atlas enabled" chat line must come only after the map has closed, later than
        // the status command typed while it was open.
        assertTrue(out.indexOf("[chat] Biome atlas enabled") > out.indexOf("[map] closed"), out);
    }

    @Test
    void structureMarksShowWhereTheServerPredictedThemAndHoveringOneNamesIt() throws IOException {
        // Seed 42 has an igloo at -512..-506, -160..-154.
        String out = play("op Player 4", "tp -500 80 -150", "tick 40", "map", "map button Biome map: off", "tick 20",
                "map menu -480 -150 Show structures", "tick 60", "map move -509 -157", "tick 2", "screen",
                "screenshot marks.png", "map menu -480 -150 Hide structures", "tick 30", "map move -509 -157", "tick 2",
                "screen", "screenshot hidden.png");
        // Only the log before the Hide click may carry the igloo in the hover text; after it, no
        // line may.
        String shown = out.substring(0, out.indexOf("[map] menu item Hide structures"));
        assertTrue(shown.contains("[screen] text Atlas Y 64: minecraft:snowy_plains · Structure: Igloo"), out);
        assertFalse(out.substring(out.indexOf("[map] menu item Hide structures")).contains("Structure: Igloo"), out);
        // The marker's middle, 9 blocks west and 7 north of the map's centre.
        assertNotEquals(shot("marks.png").getRGB(427 - 9, 240 - 7), shot("hidden.png").getRGB(427 - 9, 240 - 7));
    }

    @Test
    void highlightDimsOtherBiomesClearRestoresAndNoDataGivesTheNotice() throws IOException {
        // The first highlight at -400, -200 comes before any atlas data exists, which must produce
        // the notice.
        String out = play("tick 40", "map", "map menu -400 -200 Highlight this biome", "tick 1", "screen",
                "map button Biome map: off", "tick 60", "screenshot atlas.png", "map menu 30 40 Highlight this biome",
                "tick 30", "screenshot lit.png", "map menu 30 40 Clear biome highlight", "tick 30", "screenshot clear.png");
        assertTrue(out.contains("No biome data here yet"), out);
        BufferedImage atlas = shot("atlas.png");
        BufferedImage lit = shot("lit.png");
        int dimmed = 0;
        // Samples are taken every 40 blocks along z -200 in the highlighted biome's screenshot.
        for (int x = -400; x < 400; x += 40) {
            int before = px(atlas, x, -200);
            int after = px(lit, x, -200);
            if (after != before) {
                dimmed++;
                // Any pixel the highlight changes must be darker than before.
                assertTrue(brightness(after) < brightness(before), "dims");
            }
        }
        assertTrue(dimmed > 0);
        // After clearing, the pixel is identical to the atlas screenshot again.
        assertEquals(px(atlas, -400, -200), px(shot("clear.png"), -400, -200));
    }

    @Test
    void middleClickOpensThePingScreenAndThePingShowsOnTheMapTheMinimapAndInTheWorldUntilItExpires() throws Exception {
        String out;
        // The session is kept open by hand here because the config file is edited and real time
        // must pass between commands.
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            game.type("tick 20", "/jmqol level map_pings everyone", "tick 2").waitFor("map_pings now needs");
            // Pings last 5 seconds (the shortest the rules allow).
            Path config = dir.resolve("config/jmqol/server.json");
            // pingSeconds is lowered from 30 to 5 in the saved file, and /jmqol reload makes the
            // server read it.
            Files.writeString(config, Files.readString(config).replace("\"pingSeconds\": 30", "\"pingSeconds\": 5"));
            game.type("/jmqol reload", "tick 2", "/biomemap", "tick 1", "click Minimap: Off", "click Biome map: Off", "tick 1",
                    "click Close", "map", "map click 10 10 middle", "screen", "click Send", "tick 10", "overlays", "screen",
                    "map close", "tick 5", "overlays").waitFor("[map] closed");
            // 5.5 seconds is just past the 5-second ping life, so the next overlay list is taken
            // after it has expired.
            Thread.sleep(5500);
            out = game.type("tick 5", "overlays").quit();
        }
        assertTrue(out.contains("[screen] PingScreen"), out);
        // Splitting on the overlay marker leaves the log before the first list in lists[0], and
        // each later list with the text that follows it in lists[1..3].
        String[] lists = out.split("\\[overlays\\] ");
        assertTrue(lists[0].contains("[waypoint] \"Player\" at 10 "), out);
        assertTrue(lists[1].contains("[screen] text Player ("), out);
        assertTrue(lists[1].contains("PolygonOverlay mod=jmqol title=\"Player\" ui=Minimap"), out);
        assertFalse(lists[2].contains("title=\"Player\""), out);
        // After the map closes, one waypoint remains; after the wait, none.
        assertTrue(lists[2].contains("1 waypoints") && lists[3].contains("0 waypoints"), out);
    }

    @Test
    void toolsDrawShapesFromShiftRightClicksAndPinsBecomeWaypoints() throws IOException {
        // Measuring starts at 40, 40 and a shift-right-click at 100, 40 ends it; Circle, Pin and
        // Portal are then clicked in turn, each followed by an overlay list.
        String out = play("tick 40", "map", "map menu 40 40 Measure from here", "screen",
                "map click 100 40 right shift", "tick 3", "overlays", "click Circle", "tick 3", "overlays",
                "click Pin", "tick 3", "overlays", "click Portal", "tick 3", "overlays");
        assertTrue(out.contains("[screen] MapToolsScreen"), out);
        String[] lists = out.split("\\[overlays\\] ");
        // The measured line spans x 40..100 at z 40, so its bounds are 40,39..100,41.
        assertTrue(lists[0].contains("title=\"Map tools\" ui=Fullscreen dim=minecraft:overworld order=200 bounds=40,39..100,41"), out);
        assertTrue(count(lists[1], "title=\"Map tools\"") > count(lists[0], "title=\"Map tools\""), out);
        assertTrue(lists[2].contains("[waypoint] "), out);
        // The portal guide takes the circle's place.
        assertTrue(lists[1].contains("points=36") && !lists[3].contains("points=36"), out);
        // Swapping the circle for the portal guide leaves the number of tool overlays unchanged.
        assertEquals(count(lists[2], "title=\"Map tools\""), count(lists[3], "title=\"Map tools\""), out);
    }

    @Test
    void toolbarButtonsActAndHiddenOnesAreNotAdded() throws IOException {
        // The "Biome map button: On" setting is clicked to turn that toolbar button off, and the
        // map is then asked for it.
        String out = play("tick 20", "map", "map button Biome legend", "screen", "map button Biome atlas", "screen",
                "click Biome map button: On", "tick 1", "click Close", "map", "map button Biome map: off");
        assertTrue(out.contains("[screen] BiomeLegendScreen"), out);
        assertTrue(out.contains("[screen] AddonOptionsManager"), out);
        // The log lists the buttons that remain, and the biome map toggle is not among them.
        assertTrue(out.contains("[map] no toolbar button \"Biome map: off\"; buttons: Fog of war | Map tools | Biome legend | Biome atlas"), out);
    }

    @Test
    void settingsListTheModsCategoriesWriteTheConfigSendAdminChangesAndRefuseForbiddenValues() throws Exception {
        String out;
        try (GamePlay game = GamePlay.singleplayer(dir, "--seed", "42")) {
            // fog_full is set to off, and the fog mode is then stepped up to Full, which this
            // server refuses.
            game.type("tick 40", "/jmqol level fog_full off", "/biomemap", "tick 1", "screen",
                    "click Team pings without a team: Off", "click Slime chunks: Off", "click Fog mode: Off",
                    "click Fog mode: Opaque", "click Fog mode: Band around explored areas", "tick 2");
            game.waitFor("[screen] clicked Fog mode: Full");
            // Server edits are sent once 350 ms pass without another edit.
            Thread.sleep(600);
            out = game.type("tick 20", "screenshot options.png", "click Close", "map", "tick 1", "screen").quit();
        }
        String first = out.substring(out.indexOf("[screen] AddonOptionsManager"));
        // The mod's own category must be listed before the server's.
        assertTrue(first.indexOf("text Biome atlas") < first.indexOf("text Server"), first);
        assertTrue(Files.readString(dir.resolve("config/jmqol/client.json")).contains("\"slimeChunks\": true"));
        assertTrue(Files.readString(dir.resolve("config/jmqol/server.json")).contains("\"mapPingsWithoutTeam\": true"));
        // The status line reports that the server refused the fog mode.
        assertTrue(out.contains("| Ready · That fog mode is not allowed on this server"), out);
        // Rows of the mod's categories are narrowed to the list's width less 8 (the first row: x 20, list 814).
        BufferedImage options = shot("options.png");
        // 806 is the list width 814 less 8: the pixel just inside the row's right edge differs
        // from one just outside, and past the edge the colour is flat.
        assertNotEquals(options.getRGB(20 + 806 - 1, 48), options.getRGB(20 + 806 + 2, 48));
        assertEquals(options.getRGB(20 + 806 + 2, 48), options.getRGB(20 + 806 + 6, 48));
    }

    @Test
    void aPlayerWhoMayNotEditTheServerSeesNoServerCategories() throws Exception {
        int port;
        // Port 0 binds any free port, and the socket is closed again so the server can take that
        // port.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (GamePlay server = GamePlay.dedicated(dir.resolve("server"), port, "--seed", "42");
             GamePlay client = GamePlay.client(dir.resolve("client"), port, "Alex", "--seed", "42")) {
            String out = client.type("tick 40", "/biomemap", "tick 1", "screen").quit();
            server.quit();
            assertTrue(out.contains("[screen] text Biome atlas"), out);
            assertFalse(out.contains("[screen] text Server"), out);
        }
    }

    private static void assertClose(int expected, int actual, int tolerance) {
        // Shifts 0, 8 and 16 compare blue, green and red, and each channel must lie within the
        // tolerance.
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = expected >> shift & 0xFF;
            int a = actual >> shift & 0xFF;
            assertTrue(Math.abs(e - a) <= tolerance, String.format("#%06x is not near #%06x", actual, expected));
        }
    }
}
