/*
 * Looks up the world-generation biome at each tile sample through a biome resolver built from a
 * biome source and random state. It returns registry ids, optionally through a per-holder name
 * cache.
 */
package de.quavarix.jmqol.map;

import java.util.IdentityHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Resolves the registered noise biome at each tile sample.
 */
public final class WorldgenBiomeSampler {
    /** Caches biome ids per holder. */
    public static final class Names{
        /**
         * LIMIT is 4096 entries, the sample count of one tile.
         */
        private static final int LIMIT=TileKey.SAMPLES;
        /**
         * Keys are compared by instance, so equal but distinct holders are cached separately.
         */
        private final IdentityHashMap<Holder<Biome>,String> ids=new IdentityHashMap<>();
        /** The cache is cleared once it reaches LIMIT entries. */
        public String of(Holder<Biome> holder){
            String id=ids.get(holder);
            if(id==null){
                id=WorldgenBiomeSampler.name(holder);
                // When full, the whole cache is cleared instead of evicting single entries.
                if(ids.size()>=LIMIT)ids.clear();
                ids.put(holder,id);
            }
            return id;
        }
        public void clear(){ids.clear();}
    }
    private WorldgenBiomeSampler(){}

    public static BiomeResolver resolver(BiomeSource source,RandomState random){
        return source.createCachingResolver(random);
    }

    public static String sample(BiomeResolver resolver,TileKey tile,int index){
        return name(holder(resolver,tile,index));
    }
    public static String sample(BiomeResolver resolver,TileKey tile,int index,Names names){
        return names.of(holder(resolver,tile,index));
    }
    /**
     * A holder without a registry key throws instead of returning a placeholder id.
     */
    public static String name(Holder<Biome> holder){
        return holder.unwrapKey()
                .map(key->key.identifier().toString())
                .orElseThrow(()->new IllegalStateException("Unregistered biome"));
    }

    private static Holder<Biome> holder(BiomeResolver resolver,TileKey tile,int index){
        // Block x = -1 becomes quart -1, while x = 0..3 become quart 0.
        if(index<0||index>=TileKey.SAMPLES)throw new IllegalArgumentException("Invalid sample index");
        // Integer division toward -inf keeps negative quart cells contiguous instead of folding
        // two adjacent sampler cells together at the origin.
        return resolver.getNoiseBiome(Math.floorDiv(tile.sampleX(index),4),tile.quartY(),Math.floorDiv(tile.sampleZ(index),4));
    }
}
