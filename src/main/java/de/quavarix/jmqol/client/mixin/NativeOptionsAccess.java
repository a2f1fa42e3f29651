/*
 * Reads the private optionsListPane field of JourneyMap's ClientOptionsManager. This gives access
 * to the scroll pane that lists CategorySlot rows, including those AddonOptionWidthMixin narrows.
 */
package de.quavarix.jmqol.client.mixin;

import journeymap.client.ui.option.CategorySlot;
import journeymap.client.ui.option.OptionsScrollListPane;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "journeymap.client.ui.option.ClientOptionsManager", remap = false)
public interface NativeOptionsAccess {
    @Accessor(value = "optionsListPane", remap = false)
    OptionsScrollListPane<CategorySlot> biomeAtlasOptionsPane();
}
