/*
 * Replaces the minimap bounds check that DrawPolygonStep.updatePositions uses to cull polygons.
 * Overlays registered under mod id "jmqol" always count as overlapping, so this test never drops
 * them. Every other overlay goes through JourneyMap's original check via DrawPolygonStepInvoker.
 */
package de.quavarix.jmqol.client.mixin;

import java.util.List;

import journeymap.client.render.draw.DrawPolygonStep;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "journeymap.client.render.draw.DrawPolygonStep", remap = false)
public abstract class MinimapPolygonCullMixin {
    @Redirect(method = "updatePositions", at = @At(value = "INVOKE", target = "Ljourneymap/client/render/draw/DrawPolygonStep;overlapsMinimapBounds(Ljava/util/List;Lnet/minecraft/world/phys/AABB;)Z"), remap = false)
    private boolean biomeAtlasKeepMinimapTile(List<BlockPos> points, AABB bounds) {
        // The double cast through Object lets the mixin instance be treated as the target type.
        if ("jmqol".equals(((DrawPolygonStep) (Object) this).getOverlay().getModId())) return true;
        return DrawPolygonStepInvoker.overlaps(points, bounds);
    }
}
