/*
 * End-to-end tests that drive the game through typed lines, read the screen reports and inspect
 * config/jmqol/client.json and screenshots. The first test walks the biome colour editor from the
 * legend: apply, a refused entry, a preset, centring the map on the biome, and reset. The second
 * seeds the config with 64 colours and 64 favourites to check the cap, then reopens the game.
 */
package de.quavarix.jmqol.screens;

import static de.quavarix.jmqol.screens.Screens.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.quavarix.jmqol.GamePlay;

class BiomeColorScreenTest {
    @Test
    void aColourAppliesToTheMapAndFileBadTextIsRefusedPresetsFillAndResetRestores(@TempDir Path dir) throws Exception {
        try (GamePlay game = Screens.atlas(dir)) {
            // Opens the legend, waits for it to fill, filters to "plains" and opens the colour
            // editor for the selected biome.
            String editor = step(game, "map button Biome legend", "tick 10", "type plains", "click Colour");
            assertTrue(editor.contains("[screen] BiomeColorScreen \"Biome colour\""), editor);
            // With no custom colour saved, the box shows the theme colour and Reset is off.
            assertTrue(editor.contains("box 1 \"#5DAA48\"") && editor.contains("button \"Reset\" off"), editor);
            // The panel's top-left corner is checked at (267, 125) in the screenshot.
            Screens.panelShown(game, dir.resolve("editor.png"), 267, 125);

            String saved = step(game, "type #3366CC", "click Apply");
            assertTrue(saved.contains("text Colour saved."), saved);
            // 0x3366CC is 51 × 65536 + 102 × 256 + 204 = 3,368,652, stored as a decimal integer
            // under the biome id.
            assertTrue(Files.readString(dir.resolve("config/jmqol/client.json")).contains("\"minecraft:plains\": 3368652"));

            String refused = step(game, "type zz", "click Apply");
            // Text that is not a colour disables Apply, paints the box red and shows an error. The
            // file keeps the value saved before.
            assertTrue(refused.contains("[screen] disabled: Apply") && refused.contains("button \"Apply\" off"), refused);
            assertTrue(refused.contains("box 1 \"zz\" colour #FF7777") && refused.contains("text Not a colour"), refused);
            assertTrue(Files.readString(dir.resolve("config/jmqol/client.json")).contains("\"minecraft:plains\": 3368652"));

            String preset = step(game, "click #387FC4");
            // A preset fills the box and restores its normal text colour. The report line ends
            // right after "Apply", with no " off", so Apply is enabled again.
            assertTrue(preset.contains("box 1 \"#387FC4\" colour #E0E0E0") && preset.contains("button \"Apply\"\n"), preset);

            String back = step(game, "key escape", "click minecraft:plains", "click Centre", "tick 5", "key escape", "tick 40");
            assertTrue(back.contains("[screen] now BiomeLegendScreen") && back.contains("[screen] Fullscreen"), back);
            // After centring on plains, the screen centre pixel must be within 16 per channel of
            // the saved colour.
            int centre = Screens.screenshot(game, dir.resolve("centred.png")).getRGB(427, 240);
            assertTrue(near(centre, 0x3366CC), Integer.toHexString(centre));

            String restored = step(game, "map button Biome legend", "tick 5", "type plains", "click Colour", "click Reset");
            assertTrue(restored.contains("text Theme colour restored.") && restored.contains("box 1 \"#5DAA48\""), restored);
            // Reset empties the biomeColors map. Afterwards no pixel of the map screenshot has
            // exactly the custom RGB.
            assertTrue(Files.readString(dir.resolve("config/jmqol/client.json")).contains("\"biomeColors\": {}"));
            game.type("key escape", "key escape", "tick 40");
            BufferedImage map = Screens.screenshot(game, dir.resolve("restored.png"));
            assertEquals(0, pixels(map, 0x3366CC));
            game.quit();
        }
    }

    @Test
    void sixtyFourColoursAndFavouritesBlockNewOnesButNotThoseAlreadyKept(@TempDir Path dir) throws Exception {
        // The first run only creates the config file with its empty defaults, which the lines
        // below replace.
        try (GamePlay first = Screens.atlas(dir)) {
            first.quit();
        }
        List<String> colours = new ArrayList<>(List.of("\"minecraft:forest\": 255"));
        List<String> favourites = new ArrayList<>(List.of("\"minecraft:forest\""));
        // Forest plus 63 test ids gives 64 colours and 64 favourites, the full limit for both.
        for (int i = 0; i < 63; i++) {
            colours.add("\"test:b" + i + "\": " + i);
            favourites.add("\"test:b" + i + "\"");
        }
        Path file = dir.resolve("config/jmqol/client.json");
        Files.writeString(file, Files.readString(file).replace("\"biomeColors\": {}", "\"biomeColors\": {" + String.join(", ", colours) + "}")
                .replace("\"favoriteBiomes\": []", "\"favoriteBiomes\": [" + String.join(", ", favourites) + "]"));
        try (GamePlay game = Screens.atlas(dir)) {
            String full = step(game, "map button Biome legend", "tick 10", "type plains", "click minecraft:plains");
            // Plains is not yet kept, so Favourite is off and its colour cannot be applied.
            assertTrue(full.contains("button \"Favourite\" off"), full);
            String colour = step(game, "click Colour", "type #3366CC");
            assertTrue(colour.contains("button \"Apply\" off") && colour.contains("text At most 64 biomes can have a custom colour."), colour);
            String kept = step(game, "key escape", "type forest", "click minecraft:forest");
            assertTrue(kept.contains("button \"Unfavourite\" |"), kept);
            // Forest already has a colour, so changing it is still allowed at the limit.
            String change = step(game, "click Colour", "type #3366CC", "click Apply");
            assertTrue(change.contains("text Colour saved."), change);
            game.quit();
        }
    }

    private static boolean near(int argb, int rgb) {
        // Compares blue, green and red (shifts 0, 8 and 16) within 16 each. The alpha byte is
        // never looked at, so 0xFF3366CC matches 0x3366CC.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((argb >> shift & 0xff) - (rgb >> shift & 0xff)) > 16) {
                return false;
            }
        }
        return true;
    }

    private static int pixels(BufferedImage image, int rgb) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Counts pixels whose RGB matches exactly, with alpha masked off.
                n += (image.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }
}
