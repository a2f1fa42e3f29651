// Stand-in for JourneyMap's ScrollPaneScreen: the kind of screen its option sub-pages are.
package journeymap.client.ui.component.screens;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ScrollPaneScreen extends Screen {
    public ScrollPaneScreen(Component title) {
        super(title);
    }
}
