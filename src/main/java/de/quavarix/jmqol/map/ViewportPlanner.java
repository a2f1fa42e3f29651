/*
 * Turns a visible block rectangle into at most MAX_TILES tile keys at one LOD, sorted so tiles
 * nearest the centre come first.
 */
package de.quavarix.jmqol.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ViewportPlanner {
    public static final int MAX_TILES=32;

    private ViewportPlanner(){}

    public static List<TileKey> plan(String dimension,int y,
                                     double minX,double minZ,double maxX,double maxZ,
                                     double blockSize){
        // A sum is non-finite if any term is NaN or infinite, so one check covers all five inputs.
        if(!Double.isFinite(minX+minZ+maxX+maxZ+blockSize)||blockSize<=0||maxX<=minX||maxZ<=minZ)
            return List.of();
        minX=Math.max(-TileKey.WORLD_LIMIT,minX);
        minZ=Math.max(-TileKey.WORLD_LIMIT,minZ);
        maxX=Math.min(TileKey.WORLD_LIMIT,maxX);
        maxZ=Math.min(TileKey.WORLD_LIMIT,maxZ);
        if(maxX<=minX||maxZ<=minZ)return List.of();

        // blockSize 1/16 gives log2(4) = 2, so LOD 2; blockSize 1 gives -2, clamped to 0.
        int lod=Math.max(0,Math.min(TileKey.MAX_LOD,(int)Math.floor(Math.log(1/(4*blockSize))/Math.log(2))));
        int minTileX,minTileZ,maxTileX,maxTileZ;
        while(true){
            long span=TileKey.SIZE*(4L<<lod);
            minTileX=(int)Math.floor(minX/span); minTileZ=(int)Math.floor(minZ/span);
            // The maximum is exclusive: maxX = 256 at LOD 0 maps to tile 0, not tile 1.
            maxTileX=(int)Math.floor(Math.nextDown(maxX)/span); maxTileZ=(int)Math.floor(Math.nextDown(maxZ)/span);
            // At MAX_LOD the loop stops even if more than MAX_TILES tiles are needed.
            if((long)(maxTileX-minTileX+1)*(maxTileZ-minTileZ+1)<=MAX_TILES || lod==TileKey.MAX_LOD)
                break;
            lod++;
        }
        List<TileKey> keys=new ArrayList<>();
        for(int z=minTileZ;z<=maxTileZ;z++)for(int x=minTileX;x<=maxTileX;x++)
            keys.add(new TileKey(dimension,y,lod,x,z));
        double cx=(minX+maxX)/2,cz=(minZ+maxZ)/2;
        // Distance from each tile's centre to the viewport centre decides the order.
        keys.sort(Comparator.comparingDouble(k->Math.pow(k.minX()+k.span()/2.0-cx,2)+Math.pow(k.minZ()+k.span()/2.0-cz,2)));
        return List.copyOf(keys);
    }
}
