/*
 * Narrows the width that getChildSlots receives, but only for categories whose name starts with
 * "jmqol:"; every other category keeps the width it was given.
 */
package de.quavarix.jmqol.client.mixin;

import journeymap.common.properties.catagory.Category;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Caps the column width of this mod's option categories so it fits inside the
 * option list, leaving an 8-pixel margin.
 */
@Pseudo
@Mixin(targets = "journeymap.client.ui.option.CategorySlot", remap = false)
public abstract class AddonOptionWidthMixin {
    @Shadow(remap = false)
    private Category category;

    @ModifyVariable(method = "getChildSlots", at = @At("HEAD"), ordinal = 1, argsOnly = true, remap = false)
    private int biomeAtlasFitNativeColumn(int width, int listWidth, int originalWidth) {
        if (category != null && category.getName().startsWith("jmqol:")) {
            // Example: a width of 400 in a 300-wide list gives 292. The floor of 1 keeps a list
            // narrower than 9 pixels from producing a zero or negative width.
            return Math.max(1, Math.min(width, listWidth - 8));
        }
        return width;
    }
}
