// Stand-in for JourneyMap's addon options screen (the categories addons register).
package journeymap.client.ui.option;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AddonOptionsManager extends ClientOptionsManager {
    public AddonOptionsManager(Screen returnDisplay, boolean fromMinimap) {
        super(Component.literal("Addon Options"), returnDisplay);
    }
}
