/*
 * Applies named setting edits to a server policy by encoding it to a JSON tree, editing that tree
 * key by key, and decoding the result into a new policy. Keys with the "rules." prefix edit the
 * nested rules object, and each key family has its own parse and validation step. Any bad key or
 * value throws before decoding, so no partly edited policy is returned.
 */
package de.quavarix.jmqol.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.quavarix.jmqol.config.AccessLevel;
import de.quavarix.jmqol.config.AccessLevels;
import de.quavarix.jmqol.config.ClientPreferences;
import de.quavarix.jmqol.config.ConfigMigration;
import de.quavarix.jmqol.config.ServerPolicy;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public final class PolicyEditor {
    private static final Set<String> BOOLEANS = Set.of("worldgenEnabled",
            "rules.customY", "rules.customOpacity", "rules.customPalette", "rules.customStyle",
            "rules.mapPingsWithoutTeam");
    private static final Map<String, String> LEGACY_GRANTS = Map.of(
            "rules.fullMap", "fullMap", "rules.fogBand", "fogBand", "rules.fogFull", "fogFull",
            "rules.relief", "relief", "rules.slimeChunks", "slimeChunks",
            "rules.structures", "structures", "rules.mapPings", "mapPings");
    private static final Set<String> INTEGERS = Set.of("maxTileRequestsPerSecond",
            "maxPendingRequestsPerPlayer", "maxConcurrentJobs", "maxSearchRadiusBlocks",
            "rules.fixedY", "rules.maxFogDistance", "rules.pingSeconds", "rules.pingCooldownSeconds");

    private PolicyEditor() {}

    /** Applies key/value changes and returns a new policy. */
    public static ServerPolicy apply(ServerPolicy current, Map<String, String> changes) {
        // Edits happen on a tree parsed from the encoded text, so the current policy object is
        // never modified here.
        JsonObject object = JsonParser.parseString(ConfigMigration.encode(current)).getAsJsonObject();
        for (Map.Entry<String, String> e : changes.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            // Example: "rules.fixedY" targets the rules object with field "fixedY", and
            // "maxConcurrentJobs" stays on the top level under its own name.
            JsonObject target = key.startsWith("rules.") ? object.getAsJsonObject("rules") : object;
            String field = key.startsWith("rules.") ? key.substring(6) : key;
            // Legacy boolean grants are checked before the generic sets and are stored as access
            // levels, e.g. "rules.fullMap"="true" writes levels.fullMap =
            // AccessLevel.granted(true).name().
            if (LEGACY_GRANTS.containsKey(key)) {
                if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("Boolean required");
                levels(object).addProperty(LEGACY_GRANTS.get(key), AccessLevel.granted(Boolean.parseBoolean(value)).name());
            } else if (key.startsWith("rules.levels.")) {
                String feature = key.substring("rules.levels.".length());
                // The full key, prefix included, must equal some Feature key, otherwise the edit
                // is refused.
                if (Arrays.stream(AccessLevels.Feature.values()).noneMatch(f -> f.key().equals(key)))
                    throw new IllegalArgumentException("Setting not editable: " + key);
                // AccessLevel.valueOf rejects an unknown name with IllegalArgumentException, so
                // only exact constant names are accepted.
                levels(object).addProperty(feature, AccessLevel.valueOf(value).name());
            } else if (BOOLEANS.contains(key)) {
                // Only the exact lowercase strings pass, because Boolean.valueOf would quietly
                // turn anything else into false.
                if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException("Boolean required");
                target.addProperty(field, Boolean.valueOf(value));
            } else if (INTEGERS.contains(key)) target.addProperty(field, Integer.parseInt(value));
            else if (key.equals("rules.fixedOpacity")) target.addProperty(field, Float.parseFloat(value));
            else if (key.equals("rules.palette")) { ClientPreferences.Palette.valueOf(value); target.addProperty(field, value); }
            else if (key.equals("rules.style")) { ClientPreferences.RenderStyle.valueOf(value); target.addProperty(field, value); }
            else if (key.equals("rules.blockedDimensions") || key.equals("rules.blockedStructures")) {
                JsonArray ids = new JsonArray();
                // A blank value clears the list, and "a, b" becomes ["a","b"]; inner empty entries
                // such as in "a,,b" are kept as "".
                if (!value.isBlank()) for (String id : value.split(",")) ids.add(id.trim());
                target.add(field, ids);
            } else throw new IllegalArgumentException("Setting not editable: " + key);
        }
        return ConfigMigration.decode(object.toString());
    }

    /**
     * Returns the rules.levels object, creating it first when absent, so grant edits work on
     * policies encoded without levels; the tree must already hold a rules object.
     */
    private static JsonObject levels(JsonObject policy) {
        JsonObject rules = policy.getAsJsonObject("rules");
        if (!rules.has("levels")) rules.add("levels", new JsonObject());
        return rules.getAsJsonObject("levels");
    }
}
