// Game stand-in: builds a world from the seed: the registries (biomes, dimension types,
// structures, structure sets), an overworld and a nether (coordinate scale 8), each with a plain
// biome source, base heights and random-spread structure sets, and the data files describing them.
package gamehost.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public final class WorldGen {
    /** Overworld biomes, a 3x3 grid: rows cold to hot, columns dry to wet. */
    static final String[] OVERWORLD = {"snowy_plains", "snowy_taiga", "taiga", "plains", "forest", "ocean", "desert", "savanna", "jungle"};
    /** Nether biomes, a 2x2 grid. */
    static final String[] NETHER = {"nether_wastes", "soul_sand_valley", "crimson_forest", "warped_forest"};

    private final RegistryAccess registries = new RegistryAccess();
    private final Registry<Biome> biomes = registries.add(new Registry<>(Registries.BIOME));
    private final Registry<DimensionType> types = registries.add(new Registry<>(Registries.DIMENSION_TYPE));
    private final Registry<Structure> structures = registries.add(new Registry<>(Registries.STRUCTURE));
    private final Registry<StructureSet> sets = registries.add(new Registry<>(Registries.STRUCTURE_SET));
    private final Map<Identifier, Resource> resources = new LinkedHashMap<>();

    public WorldGen() {
        String[] all = new String[OVERWORLD.length + NETHER.length];
        System.arraycopy(OVERWORLD, 0, all, 0, OVERWORLD.length);
        System.arraycopy(NETHER, 0, all, OVERWORLD.length, NETHER.length);
        for (int i = 0; i < all.length; i++) {
            String name = all[i];
            // Each overworld temperature comes from the grid row alone: i / 3 gives 0, 1 or 2, so
            // the rows get -0.2, about 0.6 and about 1.4. Plains (index 3) gets about 0.6 and
            // desert (index 6) about 1.4, unlike vanilla's 0.8 and 2.0; every nether biome gets
            // 2.0, as in vanilla.
            float temperature = i < OVERWORLD.length ? (i / 3) * 0.8F - 0.2F : 2.0F;
            int grass = 0xFF000000 | (0x40A040 + i * 0x0B0905) & 0xFFFFFF;
            // Precipitation is on only for indices 0 to 5, so desert, savanna, jungle and all
            // nether biomes get none, whereas vanilla jungle has rain.
            biomes.register(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)),
                    new Biome(temperature, i < 6, grass, grass - 0x101010,
                            new BiomeSpecialEffects(0x3F76E4, Optional.empty(), Optional.empty(), Optional.empty())),
                    name.equals("ocean") ? List.of(Identifier.withDefaultNamespace("is_ocean")) : List.of());
            data("worldgen/biome/" + name, "{\"temperature\":" + temperature + "}");
        }
        type(BuiltinDimensionTypes.OVERWORLD, new DimensionType(1.0, -64, 384));
        type(BuiltinDimensionTypes.NETHER, new DimensionType(8.0, 0, 256));
        set("villages", 34, 8, 10387312, structure("village_plains", 64, 1, "plains"),
                structure("village_desert", 64, 1, "desert"), structure("village_savanna", 64, 1, "savanna"),
                structure("village_taiga", 64, 1, "taiga"), structure("village_snowy", 64, 1, "snowy_plains"));
        set("desert_pyramids", 32, 8, 14357617, structure("desert_pyramid", 21, 1, "desert"));
        set("jungle_temples", 32, 8, 14357619, structure("jungle_pyramid", 12, 1, "jungle"));
        set("igloos", 32, 8, 14357618, structure("igloo", 7, 1, "snowy_plains", "snowy_taiga"));
        set("nether_complexes", 27, 4, 30084232, structure("fortress", 96, 2, NETHER),
                structure("bastion_remnant", 48, 3, "crimson_forest", "warped_forest", "nether_wastes", "soul_sand_valley"));
    }

    public RegistryAccess registries() {
        return registries;
    }

    public CloseableResourceManager resources() {
        return new CloseableResourceManager(resources);
    }

    /** The overworld and the nether of a server, from its seed. */
    public void addLevels(MinecraftServer server, long seed) {
        level(server, Level.OVERWORLD, BuiltinDimensionTypes.OVERWORLD, OVERWORLD, 70, 24,
                List.of("villages", "desert_pyramids", "jungle_temples", "igloos"), seed);
        level(server, Level.NETHER, BuiltinDimensionTypes.NETHER, NETHER, 80, 16, List.of("nether_complexes"), seed);
    }

    private void level(MinecraftServer server, ResourceKey<Level> dimension, ResourceKey<DimensionType> type, String[] names,
            int baseHeight, int amplitude, List<String> setNames, long seed) {
        List<Holder<Biome>> holders = new ArrayList<>();
        for (String name : names) {
            holders.add(biome(name));
        }
        List<Holder<StructureSet>> placed = new ArrayList<>();
        for (String name : setNames) {
            placed.add(sets.get(ResourceKey.create(Registries.STRUCTURE_SET, Identifier.withDefaultNamespace(name))).orElseThrow());
        }
        ChunkGenerator generator = new ChunkGenerator(new BiomeSource(holders), baseHeight, amplitude);
        ServerChunkCache chunks = new ServerChunkCache(generator, new RandomState(seed), new ChunkGeneratorStructureState(seed, placed));
        server.addLevel(new ServerLevel(server, dimension, types.getOptional(type).orElseThrow(), registries, chunks, seed));
        // Vanilla dimension files hold a type and a generator; this one holds the type and only a
        // count of biomes.
        data("dimension/" + dimension.identifier().getPath(), "{\"type\":\"" + type.identifier() + "\",\"biomes\":" + names.length + "}");
    }

    private Holder<Biome> biome(String name) {
        return biomes.get(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name))).orElseThrow();
    }

    private void type(ResourceKey<DimensionType> key, DimensionType type) {
        types.register(key, type, List.of());
        data("dimension_type/" + key.identifier().getPath(), "{\"coordinate_scale\":" + type.coordinateScale() + "}");
    }

    private StructureSet.StructureSelectionEntry structure(String name, int size, int weight, String... biomeNames) {
        List<Holder<Biome>> allowed = new ArrayList<>();
        for (String biomeName : biomeNames) {
            allowed.add(biome(biomeName));
        }
        Holder<Structure> holder = structures.register(ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(name)),
                new Structure(Set.copyOf(allowed), size, 8), List.of());
        data("worldgen/structure/" + name, "{\"size\":" + size + "}");
        return new StructureSet.StructureSelectionEntry(holder, weight);
    }

    private void set(String name, int spacing, int separation, int salt, StructureSet.StructureSelectionEntry... entries) {
        sets.register(ResourceKey.create(Registries.STRUCTURE_SET, Identifier.withDefaultNamespace(name)),
                new StructureSet(List.of(entries), new RandomSpreadStructurePlacement(spacing, separation, salt)), List.of());
        // Vanilla structure-set files nest spacing, separation and salt in a placement object
        // beside a list of structures; this file is flat and names no structures.
        data("worldgen/structure_set/" + name, "{\"spacing\":" + spacing + ",\"separation\":" + separation + ",\"salt\":" + salt + "}");
    }

    private void data(String path, String json) {
        resources.put(Identifier.withDefaultNamespace(path + ".json"), new Resource(json.getBytes(StandardCharsets.UTF_8)));
    }
}
