/*
 * Finds, among tiles the client already holds, the sample of a given biome nearest the centre of
 * some bounds. It also rechecks whether a remembered hit is still current. Tile contents come
 * through the lookup function as palette-indexed samples. Ids in the jmqol namespace are never
 * searched or accepted as targets.
 */
package de.quavarix.jmqol.map;

import de.quavarix.jmqol.network.MapPayloads;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** Biome search over already loaded map tiles. */
public final class VisibleBiomeFinder {
    /** One tile sample holding the searched biome. */
    public record Target(TileKey key,int index,String biome,double distance){
        public Target{
            // Index must address one of the 4096 samples, and distance must be a finite
            // non-negative value.
            if(key == null || index < 0 || index >= TileKey.SAMPLES || biome == null
                    || biome.startsWith("jmqol:") || !Double.isFinite(distance)
                    || distance < 0) throw new IllegalArgumentException("Invalid biome target");
        }
        public int x(){return key.sampleX(index);}
        public int z(){return key.sampleZ(index);}
    }

    private VisibleBiomeFinder(){}

    /**
     * A blank query matches every biome. Matching is a case-insensitive substring test on the id
     * or the name.
     */
    public static boolean matches(String id,String name,String query){
        String term=query.strip().toLowerCase(Locale.ROOT);
        return term.isEmpty() || id.toLowerCase(Locale.ROOT).contains(term)
                || name.toLowerCase(Locale.ROOT).contains(term);
    }

    /** Checks that the target's tile is still listed and its sample still holds the biome. */
    public static boolean valid(Target target,BiomeOverview.Bounds bounds,List<TileKey> uploaded,
                                Function<TileKey,MapPayloads.Result> lookup){
        if(target==null||bounds==null||!uploaded.contains(target.key())||
                !inBounds(target.key(),target.index(),bounds))return false;
        MapPayloads.Result tile=lookup.apply(target.key());
        // Each sample is an unsigned 16-bit index into the tile's biome list.
        return tile!=null&&tile.key().equals(target.key())&&
                tile.biomes().get(Short.toUnsignedInt(tile.samples()[target.index()])).equals(target.biome());
    }

    /**
     * Search only the supplied tiles. Ties use the smaller block X, then Z.
     */
    public static Target nearest(String id,BiomeOverview.Bounds bounds,List<TileKey> uploaded,
                                 Function<TileKey,MapPayloads.Result> lookup){
        if(bounds==null||id==null||id.startsWith("jmqol:"))return null;
        double cx=(bounds.minX()+bounds.maxX())/2,cz=(bounds.minZ()+bounds.maxZ())/2;
        Target best=null;
        // The copy drops duplicate keys but keeps the caller's order.
        for(TileKey key:new LinkedHashSet<>(uploaded)){
            if(!key.dimension().equals(bounds.dimension())||key.y()!=bounds.y())continue;
            MapPayloads.Result tile=lookup.apply(key);
            if(tile==null||!tile.key().equals(key))continue;
            // A tile whose palette lacks the id is skipped without scanning its samples.
            int palette=tile.biomes().indexOf(id);
            if(palette<0)continue;
            for(int i=0;i<TileKey.SAMPLES;i++){
                if(Short.toUnsignedInt(tile.samples()[i])!=palette||!inBounds(key,i,bounds))continue;
                double distance=Math.hypot(key.sampleX(i)-cx,key.sampleZ(i)-cz);
                // With no best yet, compare is -1, so the first in-bounds match always wins.
                int compare=best==null?-1:Double.compare(distance,best.distance());
                if(compare<0||(compare==0&&(key.sampleX(i)<best.x()||
                        key.sampleX(i)==best.x()&&key.sampleZ(i)<best.z())))
                    best=new Target(key,i,id,distance);
            }
        }
        return best;
    }

    /**
     * Bounds are half-open on max, and samples outside the world limit are excluded even when the
     * bounds allow them.
     */
    private static boolean inBounds(TileKey key,int index,BiomeOverview.Bounds bounds){
        int x=key.sampleX(index),z=key.sampleZ(index);
        return key.dimension().equals(bounds.dimension())&&key.y()==bounds.y()&&
                x>=-TileKey.WORLD_LIMIT&&x<TileKey.WORLD_LIMIT&&z>=-TileKey.WORLD_LIMIT&&z<TileKey.WORLD_LIMIT&&
                x>=bounds.minX()&&x<bounds.maxX()&&z>=bounds.minZ()&&z<bounds.maxZ();
    }
}
