/*
 * Works out which fog step the preferences are on and writes the next one back. Each write goes
 * through ConfigMigration.update, so every change is checked again.
 */
package de.quavarix.jmqol.config;

/**
 * Single-key fog-of-war cycle. Steps: pixelated → fantasy → parchment → off → pixelated.
 */
public final class FogCycle {
    public enum Step { PIXELATED, FANTASY, PARCHMENT, OFF }

    private FogCycle() {}

    /**
     * Fog counts as OFF whenever the full map is shown or either fog setting is OFF. Styles other
     * than FANTASY and PARCHMENT, such as MYSTIC_BIOME, count as PIXELATED.
     */
    public static Step current(ClientPreferences value, boolean fullMap) {
        if (fullMap || value.fogMode() == ClientPreferences.FogMode.OFF
                || value.warFogStyle() == ClientPreferences.WarFogStyle.OFF) return Step.OFF;
        return switch (value.warFogStyle()) {
            case FANTASY -> Step.FANTASY;
            case PARCHMENT -> Step.PARCHMENT;
            default -> Step.PIXELATED;
        };
    }

    public static ClientPreferences next(ClientPreferences value, boolean fullMap) {
        // Wraps around. For example, OFF has ordinal 3, and (3 + 1) % 4 = 0 gives PIXELATED.
        Step next = Step.values()[(current(value, fullMap).ordinal() + 1) % Step.values().length];
        ClientPreferences.WarFogStyle selected = switch (next) {
            case PIXELATED -> ClientPreferences.WarFogStyle.SUBTLE;
            case FANTASY -> ClientPreferences.WarFogStyle.FANTASY;
            case PARCHMENT -> ClientPreferences.WarFogStyle.PARCHMENT;
            case OFF -> ClientPreferences.WarFogStyle.OFF;
        };
        ClientPreferences result = ConfigMigration.update(value, ClientPreferences.class,
                "warFogStyle", selected.name());
        if (next != Step.OFF) {
            // Turning fog on disables the biome map and ensures a visible fog mode.
            result = ConfigMigration.update(result, ClientPreferences.class, "biomeMapEnabled", false);
            // An existing BAND or FULL mode is kept. Only OFF is raised to OPAQUE.
            if (result.fogMode() == ClientPreferences.FogMode.OFF) {
                result = ConfigMigration.update(result, ClientPreferences.class, "fogMode", "OPAQUE");
            }
        }
        return result;
    }
}
