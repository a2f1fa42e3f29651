/*
 * Builds a signed generation string that describes what shapes world generation, so cached biome
 * data can be tied to one world and its exact setup. open gathers the mod list, configuration,
 * each level's seed and encoded generator, and digests of the worldgen data resources into one
 * text, then signs it with the world's WorldCacheIdentity. fingerprint adds each level's height
 * range and world border and signs again, so a change to either also gives a different value.
 */
package de.quavarix.jmqol.server;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import de.quavarix.jmqol.cache.BiomeTileStore;
import de.quavarix.jmqol.cache.WorldCacheIdentity;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelResource;

/** Creates a canonical server-only cache contract tied to one world identity. */
final class PersistentWorldCache {
	private final WorldCacheIdentity identity;
	private final String generation;

	private PersistentWorldCache(WorldCacheIdentity identity, String generation) {
		this.identity = identity;
		this.generation = generation;
	}

	static PersistentWorldCache open(MinecraftServer server) throws java.io.IOException {
		// The identity file path lies inside the world folder.
		WorldCacheIdentity identity = WorldCacheIdentity.open(server.getWorldPath(LevelResource.ROOT)
				.resolve("data/jmqol-cache-identity.bin"));
		StringBuilder text = new StringBuilder("biome-cache-v1\n");
		// Mods, levels and resources are all sorted before they are appended, so the text does not
		// depend on map or iteration order.
		FabricLoader.getInstance().getAllMods().stream()
				.sorted(java.util.Comparator.comparing(m -> m.getMetadata().getId()))
				.forEach(m -> text.append(m.getMetadata().getId()).append('=')
						.append(m.getMetadata().getVersion().getFriendlyString()).append('\n'));
		text.append(WorldCacheIdentity.configuration(FabricLoader.getInstance().getConfigDir()));
		java.util.ArrayList<ServerLevel> levels = new java.util.ArrayList<>();
		server.getAllLevels().forEach(levels::add);
		levels.sort(java.util.Comparator.comparing(l -> l.dimension().identifier().toString()));
		for (ServerLevel level : levels) {
			text.append(level.dimension().identifier()).append(':').append(level.getSeed()).append('\n');
			// A generator the codec cannot encode makes open fail with IllegalStateException, not
			// IOException.
			JsonElement json = ChunkGenerator.CODEC.encodeStart(
					RegistryOps.create(JsonOps.INSTANCE, server.registryAccess()),
					level.getChunkSource().getGenerator()).result().orElseThrow(
							() -> new IllegalStateException("Generator does not support a stable cache snapshot"));
			text.append(WorldCacheIdentity.canonical(json)).append('\n');
		}
		java.util.HashMap<Identifier, net.minecraft.server.packs.resources.Resource> resources = new java.util.HashMap<>();
		for (String prefix : java.util.List.of("worldgen", "dimension", "dimension_type", "tags/worldgen"))
			resources.putAll(server.getResourceManager().listResources(prefix,
					location -> location.getPath().endsWith(".json")));
		// More than 32,768 resources, or one file or the running total over its limit, aborts open
		// with IOException.
		if (resources.size() > 32_768)
			throw new java.io.IOException("Worldgen resource snapshot too large");
		long total = 0;
		for (Identifier id : new java.util.TreeSet<>(resources.keySet())) {
			try (java.io.InputStream in = resources.get(id).open()) {
				// Reading one byte past the per-file limit lets an oversized file be told apart
				// from one exactly at the limit.
				byte[] data = in.readNBytes(8_388_609);
				total += data.length;
				if (data.length > 8_388_608 || total > 67_108_864)
					throw new java.io.IOException("Worldgen resource snapshot too large");
				// Only a digest of each file enters the text, keyed by its identifier in sorted
				// order.
				text.append(id).append(':').append(BiomeTileStore.digestHex(data)).append('\n');
			}
		}
		return new PersistentWorldCache(identity, identity.sign(text.toString()));
	}

	java.util.UUID world() {
		return identity.world();
	}

	/**
	 * Built again on each call from the current levels, so height or border changes made since
	 * open are included. The generation string comes first.
	 */
	String fingerprint(MinecraftServer server) {
		StringBuilder bounds = new StringBuilder(generation);
		java.util.ArrayList<ServerLevel> levels = new java.util.ArrayList<>();
		server.getAllLevels().forEach(levels::add);
		levels.sort(java.util.Comparator.comparing(level -> level.dimension().identifier().toString()));
		for (ServerLevel level : levels) {
			net.minecraft.world.level.border.WorldBorder b = level.getWorldBorder();
			bounds.append(level.dimension().identifier()).append(':').append(level.getMinY())
					.append(':').append(level.getMaxY()).append(':').append(b.getMinX())
					.append(':').append(b.getMaxX()).append(':').append(b.getMinZ())
					.append(':').append(b.getMaxZ());
		}
		return identity.sign(bounds.toString());
	}
}
