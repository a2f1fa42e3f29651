/*
 * Exposes JourneyMap's static overlapsMinimapBounds check on DrawPolygonStep, so
 * MinimapPolygonCullMixin can still run the original test for other overlays.
 */
package de.quavarix.jmqol.client.mixin;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "journeymap.client.render.draw.DrawPolygonStep", remap = false)
public interface DrawPolygonStepInvoker {
    @Invoker(value = "overlapsMinimapBounds", remap = false)
    static boolean overlaps(List<BlockPos> points, AABB bounds) {
        // Mixin replaces this body when it is applied.
        throw new AssertionError();
    }
}
