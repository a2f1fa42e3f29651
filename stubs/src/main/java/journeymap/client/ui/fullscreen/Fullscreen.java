// Stand-in for JourneyMap's fullscreen map screen: the map, addon overlays, toolbar, popup menu and status line.
package journeymap.client.ui.fullscreen;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import journeymap.api.v2.client.event.AddonButtonDisplayEvent;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.FullscreenPopupMenuEvent;
import journeymap.api.v2.client.event.FullscreenRenderEvent;
import journeymap.api.v2.client.fullscreen.IBlockInfo;
import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.event.FullscreenEventRegistry;
import journeymap.client.api.ClientAPI;
import journeymap.client.model.map.MapState;
import journeymap.client.model.map.MapType;
import journeymap.client.render.map.MapPainter;
import journeymap.client.render.map.MapRenderer;
import journeymap.client.ui.component.buttons.Button;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Fullscreen extends Screen implements IFullscreen {
    private static final MapRenderer mapRenderer = new MapRenderer();
    private static final MapState state = new MapState();
    /** Off while the host only runs a frame's logic; on when the frame's pixels are wanted. */
    public static boolean paintMap = true;

    private Toolbar toolbar = new Toolbar();
    private PopupMenu popup;
    private final List<Button> popupButtons = new ArrayList<>();
    private double centerX;
    private double centerZ;
    /** Screen pixels per block. */
    private double blockSize = 1.0;
    private Context.MapType mapType = Context.MapType.Day;
    private UIState uiState;

    public Fullscreen() {
        super(Component.literal("JourneyMap"));
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            centerX = player.getX();
            centerZ = player.getZ();
        }
    }

    @Override
    protected void init() {
        toolbar = new Toolbar();
        FullscreenEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.fire(new AddonButtonDisplayEvent(toolbar));
        layout();
        refreshState();
    }

    private void layout() {
        clearWidgets();
        sizeToolbar();
        for (ThemeButton button : toolbar.buttons()) {
            addRenderableWidget(button);
        }
        for (Button button : popupButtons) {
            addRenderableWidget(button);
        }
    }

    /** Sizes the toolbar's buttons to their labels, which change when a toggle flips. */
    private void sizeToolbar() {
        int y = 4;
        for (ThemeButton button : toolbar.buttons()) {
            int w = Math.max(20, minecraft.font.width(button.getMessage().getString()) + 10);
            button.setWidth(w);
            button.setX(width - w - 4);
            button.setY(y);
            y += 22;
        }
    }

    public List<ThemeButton> toolbarButtons() {
        return toolbar.buttons();
    }

    /** The open popup menu, or null. */
    public PopupMenu popupMenu() {
        return popup;
    }

    public static MapRenderer renderer() {
        return mapRenderer;
    }

    public static MapState mapState() {
        return state;
    }

    private ResourceKey<Level> dimension() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : level.dimension();
    }

    /** Updates the map's state for this frame: the view, its region tiles and the status line. */
    private void refreshState() {
        ResourceKey<Level> dimension = dimension();
        double halfW = width / 2.0 / blockSize;
        double halfH = height / 2.0 / blockSize;
        uiState = new UIState(Context.UI.Fullscreen, true, dimension, mapType, null,
                BlockPos.containing(centerX, 0, centerZ),
                new AABB(centerX - halfW, -64, centerZ - halfH, centerX + halfW, 320, centerZ + halfH), blockSize);
        File worldDir = ClientAPI.INSTANCE.worldDir();
        if (dimension != null && worldDir != null) {
            mapRenderer.update(worldDir, MapType.fromApiContextMapType(mapType, null, dimension),
                    centerX - halfW, centerZ - halfH, centerX + halfW, centerZ + halfH, blockSize);
        }
        LocalPlayer player = Minecraft.getInstance().player;
        state.playerLastPos = player == null ? "" : String.format(Locale.ROOT, "%d, %d (%d)",
                (int) Math.floor(player.getX()), (int) Math.floor(player.getZ()), (int) Math.floor(player.getY()));
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        refreshState();
        ClientAPI.INSTANCE.setUIState(Context.UI.Fullscreen, uiState);
        if (paintMap) {
            MapPainter painter = new MapPainter(graphics, new Rectangle(0, 0, width, height), uiState, centerX, centerZ);
            painter.background(mapRenderer::pixelAt);
            painter.overlays();
            painter.waypoints();
        }
        graphics.fill(0, height - 14, width, height, 0xB0000000);
        graphics.centeredText(minecraft.font, state.playerLastPos, width / 2, height - 11, 0xFFFFFFFF);
        if (popup != null) {
            int bottom = popupButtons.isEmpty() ? 0 : popupButtons.getLast().getY() + 16;
            if (!popupButtons.isEmpty()) {
                Button first = popupButtons.getFirst();
                graphics.fill(first.getX() - 2, first.getY() - 2, first.getX() + first.getWidth() + 2, bottom + 2, 0xE0101010);
            }
        }
        sizeToolbar();
        super.render(graphics, mouseX, mouseY, partialTick);
        FullscreenEventRegistry.FULLSCREEN_RENDER_EVENT.fire(new FullscreenRenderEvent(this, graphics));
    }

    public BlockPos blockAt(double screenX, double screenY) {
        LocalPlayer player = Minecraft.getInstance().player;
        int y = player == null ? 64 : (int) Math.floor(player.getY());
        return BlockPos.containing(centerX + (screenX - width / 2.0) / blockSize, y,
                centerZ + (screenY - height / 2.0) / blockSize);
    }

    public double screenX(double blockX) {
        return width / 2.0 + (blockX - centerX) * blockSize;
    }

    public double screenY(double blockZ) {
        return height / 2.0 + (blockZ - centerZ) * blockSize;
    }

    /** Clicks on widgets go to them; clicks on the map fire PRE, the map's own handling unless cancelled, then POST. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        if (super.mouseClicked(event, isDoubleClick)) {
            return true;
        }
        ResourceKey<Level> dimension = dimension();
        if (dimension == null) {
            return false;
        }
        BlockPos at = blockAt(event.x(), event.y());
        FullscreenMapEvent.ClickEvent pre = FullscreenEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.fire(
                new FullscreenMapEvent.ClickEvent(FullscreenMapEvent.Stage.PRE, at, dimension, event.button()));
        if (!pre.isCancelled()) {
            closePopup();
            if (event.button() == 1) {
                openPopup(at, event.x(), event.y());
            }
        }
        FullscreenEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.fire(
                new FullscreenMapEvent.ClickEvent(FullscreenMapEvent.Stage.POST, at, dimension, event.button()));
        return true;
    }

    private void openPopup(BlockPos at, double x, double y) {
        popup = new PopupMenu(at);
        FullscreenEventRegistry.FULLSCREEN_POPUP_MENU_EVENT.fire(new FullscreenPopupMenuEvent(popup, this));
        int w = 40;
        for (PopupMenu.Item item : popup.items()) {
            w = Math.max(w, minecraft.font.width(item.label()) + 10);
        }
        int left = (int) Math.min(x, width - w - 4);
        int top = (int) Math.max(2, Math.min(y, height - 16 - popup.items().size() * 16));
        for (PopupMenu.Item item : popup.items()) {
            Button button = new Button(w, 16, item.label(), pressed -> {
                closePopup();
                item.action().doAction(at);
            });
            button.setX(left);
            button.setY(top + popupButtons.size() * 16);
            popupButtons.add(button);
        }
        layout();
    }

    public void closePopup() {
        if (popup != null) {
            popup = null;
            popupButtons.clear();
            layout();
        }
    }

    /** Fires a move event with the top block and biome under the cursor, or no block info over an unloaded chunk. */
    @Override
    public void mouseMoved(double x, double y) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        BlockPos at = blockAt(x, y);
        IBlockInfo info = null;
        // Every position over a loaded chunk reports the same fixed solid block state in this
        // stub, unlike JourneyMap, which reports the block its map data holds there.
        if (level.hasChunk(at.getX() >> 4, at.getZ() >> 4)) {
            // The map shows the top of the ground: a solid block.
            BlockState block = new BlockState(true);
            Biome biome = level.getBiome(at).value();
            info = new IBlockInfo() {
                public BlockState getBlockState() {
                    return block;
                }

                public Biome getBiome() {
                    return biome;
                }
            };
        }
        FullscreenEventRegistry.FULLSCREEN_MAP_MOVE_EVENT.fire(
                new FullscreenMapEvent.MouseMoveEvent(at, level.dimension(), info));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (super.mouseScrolled(x, y, scrollX, scrollY)) {
            return true;
        }
        blockSize = Math.max(1 / 16.0, Math.min(16, blockSize * (scrollY > 0 ? 2 : 0.5)));
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (super.mouseDragged(event, dragX, dragY)) {
            return true;
        }
        centerX -= dragX / blockSize;
        centerZ -= dragY / blockSize;
        return true;
    }

    @Override
    public Screen getScreen() {
        return this;
    }

    @Override
    public UIState getUiState() {
        if (uiState == null) {
            refreshState();
        }
        return uiState;
    }

    @Override
    public void centerOn(double x, double z) {
        centerX = x;
        centerZ = z;
        refreshState();
    }

    @Override
    public double getCenterBlockX(boolean exact) {
        return exact ? centerX : Math.floor(centerX);
    }

    @Override
    public double getCenterBlockZ(boolean exact) {
        return exact ? centerZ : Math.floor(centerZ);
    }

    public void setBlockSize(double blockSize) {
        this.blockSize = blockSize;
        refreshState();
    }
}
