/*
 * Unit tests for PolicyEditor.apply, which takes the default ServerPolicy and a map of key-to-text
 * edits and returns the edited policy. Keys may name top-level fields or dotted paths under rules.
 * Bad keys or values throw instead of producing a policy.
 */
package de.quavarix.jmqol.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.quavarix.jmqol.config.AccessLevel;
import de.quavarix.jmqol.config.ServerPolicy;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PolicyEditorTest {
    /**
     * A fresh default policy for each test instance, used as the base for every edit.
     */
    private final ServerPolicy policy = ServerPolicy.defaults();

    @Test
    void editsApplyByKeyFamily() {
        ServerPolicy next = PolicyEditor.apply(policy, Map.of("worldgenEnabled", "true", "maxConcurrentJobs", "4",
                "rules.levels.slimeChunks", "EVERYONE", "rules.fogBand", "false", "rules.fixedY", "80",
                "rules.blockedDimensions", "minecraft:the_end, minecraft:the_nether"));
        assertEquals(true, next.worldgenEnabled());
        assertEquals(4, next.maxConcurrentJobs());
        assertEquals(AccessLevel.EVERYONE, next.rules().levels().slimeChunks());
        // Setting the slimeChunks level to EVERYONE also turns the derived slimeChunks flag on.
        assertEquals(true, next.rules().slimeChunks());
        // The value "false" for a level key stores AccessLevel.OFF.
        assertEquals(AccessLevel.OFF, next.rules().levels().fogBand());
        assertEquals(80, next.rules().fixedY());
        // The comma-separated list is split and the spaces after commas are trimmed.
        assertEquals(Set.of("minecraft:the_end", "minecraft:the_nether"), next.rules().blockedDimensions());
        // An empty edit map gives back an equal policy.
        assertEquals(policy, PolicyEditor.apply(policy, Map.of()));
    }

    @Test
    void badKeysAndValuesAreRefused() {
        // Each edit must be refused. The cases are: schemaVersion is not editable, teleport is not
        // a known level, "sometimes" and "NEON" are not constants, "yes" is not a boolean, Y 99999
        // is out of range, "nine" is not a number, and a mixed-case dimension is rejected.
        for (Map<String, String> bad : java.util.List.of(
                Map.of("schemaVersion", "3"), Map.of("rules.levels.teleport", "EVERYONE"),
                Map.of("rules.levels.fullMap", "sometimes"), Map.of("worldgenEnabled", "yes"),
                Map.of("rules.fixedY", "99999"), Map.of("maxConcurrentJobs", "nine"),
                Map.of("rules.palette", "NEON"), Map.of("rules.blockedDimensions", "Minecraft:End")))
            assertThrows(RuntimeException.class, () -> PolicyEditor.apply(policy, bad), bad.toString());
    }
}
