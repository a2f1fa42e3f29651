/*
 * Checks that a world's cache identity file gives the same world id and signatures when opened
 * again, differs between files and rejects a three-byte file. It also checks policy
 * canonicalisation and the text built from a configuration directory.
 */
package de.quavarix.jmqol.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldCacheIdentityTest {
    @TempDir Path dir;

    @Test
    void identityPersistsAndSignsAsSixtyFourHex() throws IOException {
        Path file = dir.resolve("world/data/jmqol-cache-identity.bin");
        WorldCacheIdentity first = WorldCacheIdentity.open(file);
        WorldCacheIdentity again = WorldCacheIdentity.open(file);
        assertEquals(first.world(), again.world());
        // Equal signatures across two opens show the signing key comes from the file, not from the
        // process.
        assertEquals(first.sign("seed 42"), again.sign("seed 42"));
        assertTrue(first.sign("seed 42").matches("[a-f0-9]{64}"));
        // A second identity file yields a different signature for the same text.
        assertNotEquals(first.sign("seed 42"), WorldCacheIdentity.open(dir.resolve("other.bin")).sign("seed 42"));
        Files.write(file, new byte[] {1, 2, 3});
        // Overwriting the file with three bytes makes open throw instead of replacing the
        // identity.
        assertThrows(IOException.class, () -> WorldCacheIdentity.open(file));
    }

    @Test
    void canonicalJsonSortsKeysAtEveryDepth() throws IOException {
        // Keys are sorted inside nested objects and array elements, whitespace is dropped, and
        // array order is kept.
        assertEquals("{\"a\":[{\"x\":1,\"y\":2}],\"b\":{\"c\":true,\"d\":null}}",
                WorldCacheIdentity.canonicalPolicy("{ \"b\": {\"d\": null, \"c\": true}, \"a\": [{\"y\": 2, \"x\": 1}] }"));
        Files.createDirectories(dir.resolve("config/jmqol"));
        Files.writeString(dir.resolve("config/b.json"), "1");
        Files.writeString(dir.resolve("config/a.toml"), "2");
        Files.writeString(dir.resolve("config/jmqol/server.json"), "3");
        String text = WorldCacheIdentity.configuration(dir.resolve("config"));
        // Entries are listed by path with a "config/" prefix, a.toml before b.json, and files
        // under config/jmqol are left out.
        assertTrue(text.startsWith("config/a.toml:") && text.contains("\nconfig/b.json:") && !text.contains("jmqol"), text);
        // A directory that does not exist gives an empty text, not an exception.
        assertEquals("", WorldCacheIdentity.configuration(dir.resolve("absent")));
    }
}
