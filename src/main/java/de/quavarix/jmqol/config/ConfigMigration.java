/*
 * Reads JSON config files and upgrades old schema versions in place before JsonConfigFile.load
 * reads the final result. An upgrade builds a JSON tree, backs up the old file once, and saves the
 * upgraded value, in that order. The same Gson instance also encodes and decodes ServerPolicy.
 * update() changes one setting by going through a JSON tree, so the record's constructor checks
 * run again on every change.
 */
package de.quavarix.jmqol.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

public final class ConfigMigration {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private ConfigMigration() {}

    public static <T> T load(Path file, Class<T> type, T defaults) throws IOException {
        if (Files.exists(file)) {
            try {
                // The size is checked before the file is read, so a huge file is never loaded into
                // memory.
                if (Files.size(file) > 64L * 1024) throw new IOException("Config exceeds 64 KiB");
                JsonObject old = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                // A file with no version gets -1, skips both upgrade steps, and goes straight to
                // the final load.
                int version = old.has("schemaVersion") ? old.get("schemaVersion").getAsInt() : -1;
                // && binds tighter than ||. Version 1 upgrades any type, while versions 2 to 5
                // upgrade only ClientPreferences.
                if (version == 1 || type == ClientPreferences.class && version >= 2 && version < ClientPreferences.CURRENT_SCHEMA) {
                    // Starts from the given defaults and copies over only keys that still exist
                    // there, so keys no longer in the record are dropped.
                    JsonObject migrated = GSON.toJsonTree(defaults).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : old.entrySet()) if (migrated.has(entry.getKey())) migrated.add(entry.getKey(), entry.getValue());
                    migrated.addProperty("schemaVersion", type == ClientPreferences.class
                            ? ClientPreferences.CURRENT_SCHEMA : ServerPolicy.CURRENT_SCHEMA);
                    if (type == ClientPreferences.class && version == 1) { migrated.addProperty("renderStyle", "RELIEF"); migrated.addProperty("warFogStyle", "SUBTLE"); }
                    // A ClientPreferences file at version 5 or lower always ends up with the PIXEL
                    // theme, whatever it stored.
                    if (type == ClientPreferences.class && version <= 5) migrated.addProperty("mapTheme", "PIXEL");
                    T value = GSON.fromJson(migrated, type);
                    // The backup name keeps the old version. For example, prefs.json at version 3
                    // is backed up as prefs.json.v3.bak.
                    Path backup = file.resolveSibling(file.getFileName() + ".v" + version + ".bak");
                    // An existing backup is never overwritten, so the first copy made is the one
                    // that is kept.
                    if (Files.notExists(backup)) Files.copy(file, backup);
                    JsonConfigFile.save(file, value);
                }
                // This step runs only when rules is an object that has no "levels" key yet.
                if (type == ServerPolicy.class && version == 2 && levelsMissing(old)) {
                    JsonObject migrated = levels(old);
                    Path backup = file.resolveSibling(file.getFileName() + ".v2-0.17.bak");
                    if (Files.notExists(backup)) Files.copy(file, backup);
                    JsonConfigFile.save(file, GSON.fromJson(migrated, type));
                }
            }
            catch (RuntimeException exception) { throw new IOException("Invalid config; original preserved: " + file, exception); }
        }
        return JsonConfigFile.load(file, type, defaults);
    }

    private static boolean levelsMissing(JsonObject policy) {
        return policy.has("rules") && policy.get("rules").isJsonObject()
            && !policy.getAsJsonObject("rules").has("levels");
    }

    public static JsonObject levels(JsonObject old) {
        // Works on a deep copy, so the caller's object is left unchanged. rules must be present as
        // an object.
        JsonObject policy = old.deepCopy(); JsonObject rules = policy.getAsJsonObject("rules");
        boolean requireOp = policy.has("requireOp") && policy.get("requireOp").getAsBoolean();
        boolean follow = rules.has("adminsFollowGrants") && rules.get("adminsFollowGrants").getAsBoolean();
        boolean noSearch = policy.has("maxSearchRadiusBlocks") && policy.get("maxSearchRadiusBlocks").getAsInt() == 0;
        JsonObject levels = new JsonObject();
        // Each pair is the new level key followed by the old rule key it reads from. search takes
        // its grant from fullMap.
        String[][] worldgen = {{"fullMap","fullMap"},{"fogBand","fogBand"},{"fogFull","fogFull"},{"relief","relief"},
            {"search","fullMap"},{"slimeChunks","slimeChunks"},{"structures","structures"}};
        for (String[] f : worldgen) {
            boolean granted = rules.has(f[1]) && rules.get(f[1]).getAsBoolean();
            // Example: fogBand true with requireOp false gives EVERYONE. With requireOp true it
            // gives OPERATORS. If fogBand is false, it gives OFF when admins follow grants and
            // OPERATORS otherwise.
            AccessLevel level = granted ? requireOp ? AccessLevel.OPERATORS : AccessLevel.EVERYONE
                : follow ? AccessLevel.OFF : AccessLevel.OPERATORS;
            // A stored radius of 0 meant search was off, so search never gets EVERYONE or
            // OPERATORS from its grant in that case.
            if (f[0].equals("search") && noSearch) level = follow ? AccessLevel.OFF : AccessLevel.OPERATORS;
            levels.addProperty(f[0], level.name());
        }
        boolean pings = rules.has("mapPings") && rules.get("mapPings").getAsBoolean();
        // Pings ignore requireOp. Both ping levels share one value.
        AccessLevel ping = pings ? AccessLevel.EVERYONE : follow ? AccessLevel.OFF : AccessLevel.OPERATORS;
        levels.addProperty("mapPings", ping.name()); levels.addProperty("broadcastPings", ping.name());
        rules.add("levels", levels); rules.remove("adminsFollowGrants");
        // requireOp is now expressed through the levels, so it is cleared. A radius of 0 is
        // replaced by the default radius.
        policy.addProperty("requireOp", false);
        if (noSearch) policy.addProperty("maxSearchRadiusBlocks", ServerPolicy.defaults().maxSearchRadiusBlocks());
        return policy;
    }

    public static String encode(ServerPolicy policy) { return GSON.toJson(policy); }
    public static ServerPolicy decode(String json) {
        // The length is capped before parsing. Null input fails here with a NullPointerException.
        if (json.length() > 32_768) throw new IllegalArgumentException("Policy too large");
        // Gson returns null for empty input, and this turns that case into a "Missing policy"
        // error.
        return Objects.requireNonNull(GSON.fromJson(json, ServerPolicy.class), "Missing policy");
    }
    /**
     * Rebuilding through the JSON tree reruns the constructor checks, so an invalid value throws
     * rather than being stored. Enum settings can be passed as their name, such as "OPAQUE".
     */
    public static <T> T update(T value, Class<T> type, String key, Object setting) {
        JsonObject object = GSON.toJsonTree(value).getAsJsonObject();
        // Only existing keys can change, and the schema version can never be set this way.
        if (!object.has(key) || key.equals("schemaVersion")) throw new IllegalArgumentException("Unknown setting");
        object.add(key, GSON.toJsonTree(setting)); return GSON.fromJson(object, type);
    }
}
