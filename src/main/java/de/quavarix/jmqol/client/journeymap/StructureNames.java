/*
 * Builds a display name for a namespace:path structure id from translation keys, falling back to
 * words taken from the path.
 */
package de.quavarix.jmqol.client.journeymap;

import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;

/**
 * Turns structure ids into display names.
 *
 * <p>Vanilla structure families use the addon's own keys, and a variant such as
 * {@code village_taiga} adds the biome name. Other ids use a key built from namespace and
 * path, or fall back to capitalised words from the path.
 */
public final class StructureNames {

    /** Vanilla structure families; a path of a family name, {@code _} and more is a variant. */
    private static final List<String> FAMILIES = List.of(
        "abandoned_camp", "ancient_city", "bastion_remnant", "buried_treasure", "desert_pyramid",
        "end_city", "fortress", "igloo", "jungle_pyramid", "mansion", "mineshaft", "monument",
        "nether_fossil", "ocean_ruin", "pillager_outpost", "ruined_portal", "shipwreck",
        "stronghold", "swamp_hut", "trail_ruins", "trial_chambers", "village"
    );

    private StructureNames() {}

    /**
     * The id is split at its first colon. For minecraft ids the first family that equals the path,
     * or prefixes it followed by an underscore, wins: minecraft:village_taiga gives variant taiga,
     * so the name uses biome.minecraft.taiga when that key exists.
     */
    public static String display(String id) {
        int colon = id.indexOf(':');
        String namespace = id.substring(0, colon);
        String path = id.substring(colon + 1);

        if (namespace.equals("minecraft")) {
            for (String family : FAMILIES) {
                if (!path.equals(family) && !path.startsWith(family + "_")) continue;
                String name = I18n.get("jmqol.structure." + family);
                if (path.equals(family)) return name;
                // A variant without a biome key falls back to its words.
                String variant = path.substring(family.length() + 1);
                String biome = "biome.minecraft." + variant;
                return I18n.get("jmqol.structure.variant",
                    name,
                    Language.getInstance().has(biome) ? I18n.get(biome) : words(variant));
            }
        }

        // Any other structure: a key built from namespace and path, if one exists.
        String key = "jmqol.structure." + namespace + "." + path.replace('/', '.');
        // For mymod:dungeons/crypt the key is jmqol.structure.mymod.dungeons.crypt, and without it
        // the name is Crypt.
        return Language.getInstance().has(key) ? I18n.get(key) : capitalize(words(path));
    }

    /**
     * Keeps the last path segment and turns underscores into spaces: ruins/old_tower becomes old
     * tower.
     */
    private static String words(String path) {
        return path.substring(path.lastIndexOf('/') + 1).replace('_', ' ');
    }

    private static String capitalize(String text) {
        // Upper-cases the first character only, so old tower becomes Old tower.
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
