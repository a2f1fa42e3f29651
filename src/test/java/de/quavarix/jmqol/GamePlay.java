/*
 * Runs the game host as a child JVM on the built mod and drives it through its standard input,
 * while a daemon thread copies every output line into one shared buffer. The static factories
 * start a singleplayer, dedicated-server or client process and return only once the host prints
 * its ready line. Tests then alternate type, which sends lines, with waitFor, which blocks on that
 * buffer under its monitor until a text appears or 30 s pass. quit asks the game to stop and
 * checks its exit code, and close force-kills a process that is still alive.
 */
package de.quavarix.jmqol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Plays the game stand-in in its own process, on the built mod, with typed lines. */
public final class GamePlay implements AutoCloseable {
    private final Process process;
    private final Writer input;
    private final StringBuilder output = new StringBuilder();
    private boolean ended;

    private GamePlay(Path gameDir, List<String> args) throws IOException {
        // Reuses the running JVM's own executable, falling back to "java" on the path; the
        // classpath and mod come from the game.jar and game.mod system properties.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("game.jar"), "gamehost.boot.Main",
                "--mods", System.getProperty("game.mod"), "--game-dir", gameDir.toString()));
        command.addAll(args);
        // Merges stderr into stdout, so the single reader thread sees both streams in one order
        // and waitFor can match error text too.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Drains the pipe continuously; without it a chatty process could block on a full pipe and
        // never reach the text a test waits for.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // Appends and notifies under the buffer's monitor, the same lock waitFor holds
                    // while it searches and waits.
                    synchronized (output) {
                        output.append(line).append('\n');
                        output.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
            // Set only once the stream has closed, so waitFor fails at once instead of sitting out
            // the full 30 s.
            synchronized (output) {
                ended = true;
                output.notifyAll();
            }
        });
        // A daemon thread does not keep the test JVM alive when a process outlives its test.
        reader.setDaemon(true);
        reader.start();
    }

    public static GamePlay singleplayer(Path gameDir, String... args) throws IOException {
        // Blocks until "[host] ready" is printed, and fails the test if it does not appear within
        // 30 s.
        return new GamePlay(gameDir, List.of(args)).ready();
    }

    public static GamePlay dedicated(Path gameDir, int port, String... args) throws IOException {
        // The server flags come before the caller's arguments.
        List<String> all = new ArrayList<>(List.of("--server", "--port", Integer.toString(port)));
        all.addAll(List.of(args));
        return new GamePlay(gameDir, all).ready();
    }

    public static GamePlay client(Path gameDir, int port, String name, String... args) throws IOException {
        // Clients always connect over loopback to the given port.
        List<String> all = new ArrayList<>(List.of("--connect", "127.0.0.1:" + port, "--name", name));
        all.addAll(List.of(args));
        return new GamePlay(gameDir, all).ready();
    }

    private GamePlay ready() {
        waitFor("[host] ready");
        return this;
    }

    public GamePlay type(String... lines) {
        try {
            for (String line : lines) {
                input.write(line + "\n");
            }
            // One flush after all lines, so a batch such as "tick 20", "map" reaches the game
            // together.
            input.flush();
        } catch (IOException e) {
            // A failed write means the pipe has closed, so the output so far is put into the
            // failure message.
            fail("the game has ended: " + output(), e);
        }
        return this;
    }

    /** Waits up to 30 s for the text in the output and returns the output so far. */
    public String waitFor(String text) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        synchronized (output) {
            // Searches the whole output since start, so text printed before this call also
            // matches; callers that need fresh output cut it by length or position themselves.
            while (output.indexOf(text) < 0) {
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0 || ended) {
                    fail("no \"" + text + "\" in the game's output:\n" + output);
                }
                try {
                    // Waits at most 200 ms at a time, so the deadline is checked again even when
                    // no line arrives.
                    output.wait(Math.min(left, 200));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before failing, so the runner still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                    fail(e);
                }
            }
            return output.toString();
        }
    }

    public String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    /** Types quit, waits for the game to exit with 0 and returns all it printed. */
    public String quit() {
        type("quit");
        try {
            // Allows 60 s for a clean exit; after that the process is killed and the test fails.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                fail("the game did not stop:\n" + output());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail(e);
        }
        // The process can exit before the reader has copied its last lines, so this waits for the
        // stop line to be in the buffer before returning it.
        waitFor("[host] stopped");
        assertEquals(0, process.exitValue(), output());
        return output();
    }

    @Override
    public void close() {
        // Lets try-with-resources kill a process left running by a failed assertion; one that has
        // already exited is left alone.
        if (process.isAlive()) {
            process.destroyForcibly();
        }
    }
}
