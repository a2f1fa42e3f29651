/*
 * Reads and writes one JSON config file with the same Gson settings as ConfigMigration (pretty
 * printing, records by component name). A missing file gives the defaults. Anything else that goes
 * wrong, including a record constructor rejecting a value, is an IOException, so callers that
 * catch only IOException keep the file and report it. Writes go to a temporary file that is then
 * moved over the old one, so a failed save leaves the previous file whole.
 */
package de.quavarix.jmqol.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class JsonConfigFile {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private JsonConfigFile() {}

    public static <T> T load(Path file, Class<T> type, T defaults) throws IOException {
        if (Files.notExists(file)) return defaults;
        if (Files.size(file) > 64L * 1024) throw new IOException("Config exceeds 64 KiB");
        String text = Files.readString(file);
        T value;
        try { value = GSON.fromJson(text, type); }
        catch (RuntimeException exception) { throw new IOException("Invalid config; original preserved: " + file, exception); }
        // Gson gives null for an empty file or a bare "null".
        if (value == null) throw new IOException("Empty config; original preserved: " + file);
        return value;
    }

    public static void save(Path file, Object value) throws IOException {
        String text;
        try { text = GSON.toJson(value) + "\n"; }
        catch (RuntimeException exception) { throw new IOException("Could not encode " + file, exception); }
        write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates the parent folders, writes a temporary sibling and moves it over the file; the
     * other stores of the mod write through here too.
     */
    public static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.write(temp, data);
            try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException exception) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
