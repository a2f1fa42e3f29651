/*
 * Identifies one map tile: a dimension id, a block Y, a level of detail and a tile grid position.
 * The constructor rejects malformed ids, out-of-range Y or LOD, and tiles lying wholly beyond the
 * world limit. The methods turn a sample index into block coordinates.
 */
package de.quavarix.jmqol.map;

import java.util.regex.Pattern;

/** A canonical request for one 64-by-64 tile at its selected level of detail. */
public record TileKey(String dimension,int y,int lod,int x,int z){
    /** Lowercase namespaced dimension identifiers. */
    private static final Pattern DIMENSION_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    public static final int SIZE=64, SAMPLES=SIZE*SIZE, WORLD_LIMIT=30_000_000, MAX_LOD=18;

    public TileKey{
        if(dimension == null || dimension.length() > 256 || !DIMENSION_ID.matcher(dimension).matches())
            throw new IllegalArgumentException("Invalid dimension");
        if(y < -2032 || y > 2031 || lod < 0 || lod > MAX_LOD)
            throw new IllegalArgumentException("Invalid Y/LOD");
        // The whole 64x64 tile, not only its first sampled block, must overlap the world boundary.
        long span = SIZE * (4L << lod);
        // At LOD 0 the span is 256 blocks, so x = 117187 starts at 29,999,872 and is kept, while x
        // = 117188 starts at 30,000,128 and is rejected.
        if (x * span >= WORLD_LIMIT || (x + 1L) * span <= -WORLD_LIMIT
                || z * span >= WORLD_LIMIT || (z + 1L) * span <= -WORLD_LIMIT)
            throw new IllegalArgumentException("Tile outside world");
    }

    /**
     * Blocks between neighbouring samples: LOD 0 gives 4, so one 64-sample row covers 256 blocks.
     */
    public int step(){return 4<<lod;}
    public int span(){return SIZE*step();}
    /**
     * Long multiplication guards the product. At LOD 18 the span is 67,108,864, which still fits
     * an int for the tiles the constructor admits.
     */
    public int minX(){return Math.toIntExact((long)x*span());}
    public int minZ(){return Math.toIntExact((long)z*span());}
    // Samples are laid out row by row, SIZE per row.
    public int sampleX(int index){return minX()+(index % SIZE)*step();}
    /**
     * Index 65 is column 1, row 1, so at LOD 0 it lies 4 blocks east and 4 blocks south of the
     * tile origin.
     */
    public int sampleZ(int index){return minZ()+(index / SIZE)*step();}
    public int quartY(){return Math.floorDiv(y,4);}
}
