/*
 * Multiplayer tests of the ping screen: a dedicated server and clients on a free local port. Steve
 * pings through the player page while Alex reads the result in chat, and a cancelled ping must
 * never reach Alex. The second test checks that the remembered choice survives reopening. It also
 * checks that choices the server forbids are disabled and that the screen falls back to a
 * permitted one.
 */
package de.quavarix.jmqol.screens;

import static de.quavarix.jmqol.screens.Screens.step;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.quavarix.jmqol.GamePlay;

class PingScreenTest {
    @Test
    void thePlayerPageListsTheOthersEnterSendsAndEscapeCancels(@TempDir Path dir) throws Exception {
        int port = Screens.freePort();
        try (GamePlay server = GamePlay.dedicated(dir.resolve("server"), port, "--seed", "42");
                GamePlay alex = GamePlay.client(dir.resolve("alex"), port, "Alex");
                GamePlay steve = GamePlay.client(dir.resolve("steve"), port, "Steve")) {
            // Middle-clicking the map at (30, 40) opens the ping screen for that position.
            String choices = step(steve, "tick 20", "map", "tick 10", "map click 30 40 middle");
            assertTrue(choices.contains("[screen] PingScreen") && choices.contains("text Ping X 30, Z 40"), choices);
            // Team is off, "Everyone" is followed directly by a newline, and "Just me" is not
            // offered on this path.
            assertTrue(choices.contains("button \"Team\" off") && choices.contains("button \"Everyone\"\n") && !choices.contains("Just me"), choices);
            Screens.panelShown(steve, dir.resolve("ping.png"), 307, 183);
            String page = step(steve, "click Player");
            // The player page lists other players but not Steve himself, and Send stays off until
            // a player is chosen.
            assertTrue(page.contains("button \"Alex\"\n") && page.contains("button \"Send\" off") && !page.contains("\"Steve\""), page);

            String sent = step(steve, "click Alex", "key enter", "tick 5");
            assertTrue(sent.contains("[screen] now Fullscreen"), sent);
            alex.type("tick 20");
            // Only the X and Z parts of the chat line are matched, leaving the rest of the message
            // open.
            assertTrue(alex.waitFor("[chat] Steve pinged 30, ").contains(", 40 ("));

            String cancelled = step(steve, "map click 60 70 middle", "key escape", "tick 5");
            assertTrue(cancelled.contains("[screen] now Fullscreen"), cancelled);
            alex.type("tick 20");
            String heard = step(alex, "tick 20");
            // Alex ticks 40 more, and its whole output must still lack the cancelled ping at 60.
            assertFalse(alex.output().contains("pinged 60, "), heard);
            steve.quit();
            alex.quit();
            server.quit();
        }
    }

    @Test
    void choicesTheServerForbidsAreOffAndTheRememberedChoiceFallsBack(@TempDir Path dir) throws Exception {
        int port = Screens.freePort();
        try (GamePlay server = GamePlay.dedicated(dir.resolve("server"), port, "--seed", "42");
                GamePlay alex = GamePlay.client(dir.resolve("alex"), port, "Alex")) {
            // Putting Alex on a team makes the Team choice available.
            server.type("team Alex red");
            String open = step(alex, "tick 20", "map", "tick 10", "map click 30 40 middle", "click Everyone", "key enter", "tick 5",
                    "map click 30 40 middle");
            // On reopening, Everyone is shown off with its description, so the last sent choice
            // was remembered.
            assertTrue(open.contains("button \"Everyone\" off") && open.contains("text Every player in this dimension sees the ping."), open);

            server.type("/jmqol level broadcast_pings operators");
            // Waits for the server to confirm before the client reopens the screen, so the new
            // rule is in force.
            server.waitFor("broadcast_pings now needs operators");
            String limited = step(alex, "key escape", "tick 40", "map click 30 40 middle");
            assertTrue(limited.contains("button \"Everyone\" off | Not allowed on this server"), limited);
            assertTrue(limited.contains("button \"Player\" off | Not allowed on this server"), limited);
            // With Everyone and Player forbidden, the screen falls back to Team and Send is
            // enabled.
            assertTrue(limited.contains("button \"Team\" off\n") && limited.contains("text Your team sees the ping.")
                    && limited.contains("button \"Send\"\n"), limited);
            alex.quit();
            server.quit();
        }
    }
}
