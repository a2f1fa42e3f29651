/*
 * ServerPolicy's constructor range checks are exercised here, along with ConfigMigration.load on
 * JSON files in a temporary folder. A missing file gives back the defaults instance. A schema-1
 * file is upgraded in place with unknown keys dropped, and its first backup is never overwritten.
 * Refused values, broken JSON, empty files and oversized non-JSON text all raise IOException and
 * leave the file as it was.
 */
package de.quavarix.jmqol.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigRulesTest {
    @TempDir Path dir;

    @Test
    void serverPolicyRejectsOutOfRangeValues() {
        // The seventh argument is the one maxConcurrentJobs returns: 4 is accepted and 9 is
        // refused in the next line. The fourth argument accepts 65_536 but refuses 65_537.
        assertEquals(4, new ServerPolicy(2, true, false, 65_536, 64, 64, 4, false, false).maxConcurrentJobs());
        assertThrows(IllegalArgumentException.class, () -> new ServerPolicy(2, true, false, 4096, 32, 8, 9, false, false));
        assertThrows(IllegalArgumentException.class, () -> new ServerPolicy(2, true, false, 65_537, 32, 8, 2, false, false));
        // A fifth argument of 0 is refused, while 32 and 64 are accepted in the other calls.
        assertThrows(IllegalArgumentException.class, () -> new ServerPolicy(2, true, false, 4096, 0, 8, 2, false, false));
        // A true last flag is refused when the flag before it is false.
        assertThrows(IllegalArgumentException.class, () -> new ServerPolicy(2, true, false, 4096, 32, 8, 2, false, true));
        // A first argument of 3 is refused, while 2, the schema the saved files carry, is
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> new ServerPolicy(3, true, false, 4096, 32, 8, 2, false, false));
    }

    @Test
    void schemaOneFileIsUpgradedAndBackedUpOnce() throws IOException {
        Path file = dir.resolve("server.json");
        String v1 = "{\"schemaVersion\":1,\"worldgenEnabled\":true,\"maxConcurrentJobs\":4,\"gone\":7}";
        Files.writeString(file, v1);
        ServerPolicy loaded = ConfigMigration.load(file, ServerPolicy.class, ServerPolicy.defaults());
        assertEquals(ServerPolicy.CURRENT_SCHEMA, loaded.schemaVersion());
        assertTrue(loaded.worldgenEnabled());
        assertEquals(4, loaded.maxConcurrentJobs());
        // The backup is named after the file plus ".v1.bak" and holds the schema-1 text byte for
        // byte.
        Path backup = dir.resolve("server.json.v1.bak");
        assertEquals(v1, Files.readString(backup));
        String upgraded = Files.readString(file);
        // The rewritten file uses the writer's "key": value spacing, carries schema 2 and has lost
        // the unknown "gone" key.
        assertTrue(upgraded.contains("\"schemaVersion\": 2") && !upgraded.contains("gone"), upgraded);
        // A second schema-1 file later keeps the first backup.
        Files.writeString(file, "{\"schemaVersion\":1,\"maxConcurrentJobs\":3}");
        assertEquals(3, ConfigMigration.load(file, ServerPolicy.class, ServerPolicy.defaults()).maxConcurrentJobs());
        assertEquals(v1, Files.readString(backup));
    }

    @Test
    void jsonFileGivesDefaultsRefusesBadFilesAndSavesIntoNewFolders() throws IOException {
        ServerPolicy defaults = ServerPolicy.defaults();
        Path file = dir.resolve("config/jmqol/server.json");
        // assertSame checks that a missing file yields the very defaults object passed in, and the
        // next line checks that the file is not created.
        assertSame(defaults, ConfigMigration.load(file, ServerPolicy.class, defaults));
        assertFalse(Files.exists(file));

        // The folders config/jmqol do not exist yet, so save must create them.
        JsonConfigFile.save(file, defaults.enabled(true));
        assertEquals(defaults.enabled(true), ConfigMigration.load(file, ServerPolicy.class, defaults));

        // A value the record refuses, broken JSON and an empty file are IOExceptions; the file stays.
        for (String bad : new String[] {Files.readString(file).replace("\"maxConcurrentJobs\": 2", "\"maxConcurrentJobs\": 9"), "{\"schemaVersion\": 2,", "", "x".repeat(70_000)}) {
            Files.writeString(file, bad);
            assertThrows(IOException.class, () -> ConfigMigration.load(file, ServerPolicy.class, defaults));
            assertEquals(bad, Files.readString(file));
        }
        // Only server.json may remain: neither the saves nor the failed loads leave backup or
        // temporary files in this folder.
        try (var files = Files.list(file.getParent())) { assertEquals(1, files.count()); }
    }
}
