package de.quavarix.jmqol.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import de.quavarix.jmqol.GamePlay;

/** Typed-line steps against the game stand-in that read back the open screen's report. */
final class Screens {
    private Screens() {
    }

    /** Types the lines, then {@code screen}, and returns what the game printed for them. */
    static String step(GamePlay game, String... lines) {
        int from = game.output().length();
        game.type(lines).type("screen");
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end) {
            String out = game.output();
            int done = out.indexOf("[screen] end", from);
            int none = out.indexOf("[screen] no screen is open", from);
            if (done >= 0 || none >= 0) {
                return out.substring(from);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return fail("no screen report after " + String.join(", ", lines) + ":\n" + game.output().substring(from));
    }

    /** The fullscreen map with the biome atlas on and its tiles loaded around the player. */
    static GamePlay atlas(Path dir) throws IOException {
        GamePlay game = GamePlay.singleplayer(dir, "--seed", "42");
        game.type("tick 40", "map", "map button Biome map: off", "tick 200");
        return game;
    }

    static BufferedImage screenshot(GamePlay game, Path file) throws IOException {
        game.type("screenshot " + file);
        game.waitFor("[map] screenshot " + file);
        return ImageIO.read(file.toFile());
    }

    /**
     * Asserts the screenshot shows an addon panel at (left, top): its border, its header band and
     * light text drawn in the band.
     */
    static void panelShown(GamePlay game, Path file, int left, int top) throws IOException {
        BufferedImage image = screenshot(game, file);
        assertEquals(0x617084, image.getRGB(left - 1, top + 10) & 0xffffff, "border");
        assertEquals(0x1B293A, image.getRGB(left + 3, top + 3) & 0xffffff, "header band");
        int light = 0;
        for (int x = left; x < left + 120; x++) {
            for (int y = top; y < top + 24; y++) {
                light += (image.getRGB(x, y) & 0xff) > 0xC0 ? 1 : 0;
            }
        }
        assertTrue(light > 20, "title text pixels: " + light);
    }

    static int count(String text, String part) {
        int n = 0;
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + part.length())) {
            n++;
        }
        return n;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
