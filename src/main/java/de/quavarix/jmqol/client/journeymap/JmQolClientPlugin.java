/*
 * Connects the mod's shared biome, fog and overlay state to JourneyMap's client API and draws that
 * state as map overlays. initialize registers handlers for popup menus, map clicks, toolbar
 * buttons, cursor moves and fullscreen rendering, and makes this object the View of
 * BiomeMapClient.INSTANCE so that state can call back into it. On each tick, tick picks either the
 * fullscreen map or the minimap, plans the visible tiles and builds each tile's pixels through a
 * chain of rasters: biome background, filter, fog, slime, structures and measurement. It uploads
 * the result as a texture-backed overlay. Per-tile stamps make sure a tile is rebuilt only when
 * one of its inputs changes. Textures of removed overlays go into a queue and are released a few
 * ticks later. tick calls api without a null check, so initialize must run first.
 */
package de.quavarix.jmqol.client.journeymap;

import com.mojang.blaze3d.platform.NativeImage;

import de.quavarix.jmqol.JourneyMapBiomeAddon;
import de.quavarix.jmqol.client.BiomeMapClient;
import de.quavarix.jmqol.client.render.BiomeFilterRaster;
import de.quavarix.jmqol.client.render.BiomeRaster;
import de.quavarix.jmqol.client.render.ExplorationSource;
import de.quavarix.jmqol.client.render.FogRaster;
import de.quavarix.jmqol.client.render.MeasurementRaster;
import de.quavarix.jmqol.client.render.SlimeRaster;
import de.quavarix.jmqol.client.render.StructureRaster;
import de.quavarix.jmqol.config.ClientPreferences;
import de.quavarix.jmqol.map.BiomeOverview;
import de.quavarix.jmqol.map.MapMeasurement;
import de.quavarix.jmqol.map.MapPings;
import de.quavarix.jmqol.map.PortalLink;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.map.TileTransition;
import de.quavarix.jmqol.map.ViewportPlanner;
import de.quavarix.jmqol.map.VisibleBiomeFinder;
import de.quavarix.jmqol.network.MapPayloads;
import de.quavarix.jmqol.network.OverlayPayloads;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.ImageOverlay;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.InfoSlotDisplayEvent;
import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.client.fullscreen.IBlockInfo;
import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.fullscreen.IThemeButton;
import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;
import journeymap.api.v2.client.model.MapImage;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.event.ClientEventRegistry;
import journeymap.api.v2.common.event.FullscreenEventRegistry;
import journeymap.api.v2.common.event.MinimapEventRegistry;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.api.v2.common.waypoint.WaypointFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.phys.Vec3;

/**
 * JourneyMap discovers the plugin through this annotation. All mutable fields are read and written
 * from JourneyMap event callbacks and from tick, and nothing here synchronizes them.
 */
@JourneyMapPlugin(apiVersion = "2.0.0")
public final class JmQolClientPlugin implements IClientPlugin, BiomeMapClient.View {
    /**
     * The same key names the minimap info slot registered in initialize and gives the settings
     * toolbar button its label and tooltip title.
     */
    private static final String INFO = "jmqol.info";

    /**
     * An overlay currently handed to JourneyMap, together with the texture it draws and the
     * combined stamp of every input used to build it. tick skips a tile whose freshly computed
     * stamp equals this one.
     */
    private record Shown(Overlay overlay, Identifier texture, long stamp) { }
    /**
     * A cached biome background, valid only while its stamp equals the tile's current rasterStamp.
     */
    private record Raster(long stamp, int[] pixels) { }
    /**
     * A prepared fog layer. It is cached only while fog is animated, and its stamp excludes the
     * animation seconds so the layer can be composed again without being prepared again.
     */
    private record Fog(long stamp, FogRaster.Layer layer) { }
    private final BiomeMapClient state = BiomeMapClient.INSTANCE;
    /**
     * The tiles with a live overlay. Every entry owns its texture until remove hands the texture
     * to retire.
     */
    private final Map<TileKey, Shown> shown = new HashMap<>();
    /**
     * The JourneyMap UI that new overlays are built for. tick sets it before any tile is shown,
     * and show reads it to choose between a polygon and an image overlay.
     */
    private Context.UI activeUi = Context.UI.Fullscreen;

    private final Map<TileKey, Raster> backgrounds = new HashMap<>();
    private final Map<TileKey, Fog> fogLayers = new HashMap<>();
    private final NativeBiomeTheme nativeColors = new NativeBiomeTheme();
    private final MapToolsController tools = new MapToolsController();
    private final MapHud hud = new MapHud();
    private final WorldPings worldPings = new WorldPings();
    /**
     * Counts ticks while the native theme is active, so native colors are refreshed only on ticks
     * 1, 21, 41 and so on. clear resets it to 0, which makes the next tick refresh.
     */
    private int nativeColorTicks;
    private final NativePaintedCoverage paintedCoverage = new NativePaintedCoverage();
    /**
     * Tiles whose upload threw an exception. tick skips them until clear empties this set.
     */
    private final Set<TileKey> failures = new HashSet<>();
    private IClientAPI api;
    private IFullscreen fullscreen;
    private boolean fullscreenOpen;
    private IThemeButton toolbarButton;
    private IThemeButton mapToggleButton;
    private IThemeButton fogCycleButton;
    /**
     * The number of addon buttons added in the latest button-display event. It is recounted from
     * zero each time that event runs.
     */
    private int sidebarButtons;

    /**
     * A texture waiting to be released once renderTick reaches after.
     */
    private record Retired(Identifier texture, long after) { }
    /**
     * Tiles that have left the planned view but are still kept on screen at a lower display order
     * while TileTransition.retain allows it.
     */
    private final Set<TileKey> fallbacks = new HashSet<>();
    /**
     * Entries are appended with after = renderTick + 6 and renderTick only grows, so the queue
     * stays sorted by after and tick only needs to check its head.
     */
    private final ArrayDeque<Retired> retired = new ArrayDeque<>();
    private long renderTick;
    /**
     * The fields from here through markedPurpose record the waypoint created by mark and the
     * conditions under which it was created. tick compares them every tick and drops the waypoint
     * when any of them changes.
     */
    private Waypoint targetWaypoint;
    private VisibleBiomeFinder.Target markedTarget;
    private String markedPlayerDimension;
    private int markedDistance;
    private MapPayloads.Purpose markedPurpose;
    private BlockPos hovered;
    private String hoveredDimension = "";
    private String hoveredMapBiome = "";
    /**
     * A string that joins every setting that affects how tiles look. When it changes, all overlays
     * and caches are cleared.
     */
    private String context = "";
    private String mappingWorld = "";
    /**
     * Only ever increments, so every uploaded tile texture gets a new identifier and never
     * replaces a texture an old overlay may still be drawing.
     */
    private long sequence;

    public String getModId() { return "jmqol"; }

    @Override
    public void initialize(IClientAPI api) {
        // The handlers registered below capture api, and tick uses it without checking for null,
        // so a null API fails here.
        this.api = Objects.requireNonNull(api);
        tools.initialize(api);
        state.setView(this);
        ClientEventRegistry.OPTIONS_REGISTRY_EVENT.subscribe(getModId(),
                event -> JourneyMapSettings.register());
        ClientEventRegistry.INFO_SLOT_REGISTRY_EVENT.subscribe(getModId(),
                event -> event.register(getModId(), INFO, 250L, state::summary));
        MinimapEventRegistry.INFO_SLOT_DISPLAY_EVENT.subscribe(getModId(), event -> {
            // The info slot is added only while the summary has text, so an empty summary leaves
            // no blank line on the minimap.
            if (!state.summary().isEmpty()) event.addLast(INFO, InfoSlotDisplayEvent.Position.Bottom);
        });
        ClientEventRegistry.MAPPING_EVENT.subscribe(getModId(), event ->
                Minecraft.getInstance().execute(() -> {
                    if (event.getStage() == MappingEvent.Stage.MAPPING_STARTED) {
                        File directory = api.getDataPath(getModId());
                        if (directory != null) {
                            mappingWorld = event.getWorldId();
                            state.exploration.open(directory.toPath());
                        }
                    } else if (Objects.equals(mappingWorld, event.getWorldId())) {
                        state.exploration.close();
                    }
                }));
        // The menu is rebuilt each time it opens, so each toggle captures the preference value as
        // it was at that moment and writes back its negation.
        FullscreenEventRegistry.FULLSCREEN_POPUP_MENU_EVENT.subscribe(getModId(), event -> {
            event.getPopupMenu().addMenuItem(I18n.get("jmqol.menu.options"),
                    clicked -> options());
            event.getPopupMenu().addMenuItem(I18n.get("jmqol.menu.legend"),
                    clicked -> legend());
            event.getPopupMenu().addMenuItem(I18n.get("jmqol.tools.title"),
                    clicked -> openTools());
            event.getPopupMenu().addMenuItem(I18n.get("jmqol.tools.add_here"), clicked -> {
                tools.add(event.getFullscreen().getUiState().dimension.identifier().toString(),
                        clicked.getX(), clicked.getZ());
                openTools();
            });
            String dim = event.getFullscreen().getUiState().dimension.identifier().toString();
            if (state.pings.usable() || state.pings.broadcastUsable()) event.getPopupMenu()
                    .addMenuItem(I18n.get("jmqol.ping.here"),
                            clicked -> ping(dim, clicked.getX(), clicked.getY(), clicked.getZ()));
            // The portal guide opens when the point was added, or when add refused it because the
            // click lands exactly on the model's current center. That way, clicking the same spot
            // again still opens the guide.
            if (PortalLink.supported(dim))
                event.getPopupMenu().addMenuItem(I18n.get("jmqol.tools.portal.here"), clicked -> {
                    MapMeasurement.Point last = tools.model().center();
                    if (tools.add(dim, clicked.getX(), clicked.getZ())
                            || last != null && last.x() == clicked.getX()
                            && last.z() == clicked.getZ()) {
                        tools.requestPortalGuide();
                        openTools();
                    }
                });
            if (!tools.model().points().isEmpty()) event.getPopupMenu().addMenuItem(
                    I18n.get("jmqol.tools.clear_all"),
                    clicked -> tools.clear());
            if (state.structuresAvailable()) {
                boolean structures = state.preferences().structures();
                event.getPopupMenu().addMenuItem(I18n.get(structures
                                ? "jmqol.menu.structures_hide" : "jmqol.menu.structures_show"),
                        clicked -> state.setting("structures", !structures));
            }
            if (state.slimeAvailable()) {
                boolean slime = state.preferences().slimeChunks();
                event.getPopupMenu().addMenuItem(I18n.get(slime
                                ? "jmqol.menu.slime_hide" : "jmqol.menu.slime_show"),
                        clicked -> state.setting("slimeChunks", !slime));
            }
            event.getPopupMenu().addMenuItem(I18n.get("jmqol.menu.highlight"), clicked -> {
                String id = state.biomeAt(dim, clicked.getX(), clicked.getZ());
                // An empty id means no cached biome data covers the clicked block, so a notice is
                // shown instead of setting an empty filter.
                if (id.isEmpty()) state.notice("jmqol.menu.no_data");
                else state.filter(dim, id);
            });
            if (!state.filterBiome().isEmpty())
                event.getPopupMenu().addMenuItem(I18n.get("jmqol.menu.clear"),
                        clicked -> state.clearFilter());
            // Only the enabled flag flips. sampleY and opacity are passed back unchanged.
            if (state.available() && state.rules().fullMap())
                event.getPopupMenu().addMenuItem(I18n.get("jmqol.menu.toggle"),
                        clicked -> state.configure(!state.preferences().biomeMapEnabled(),
                        state.preferences().sampleY(), state.preferences().opacity()));
            event.getPopupMenu().addMenuItem(I18n.get("jmqol.menu.fog"), clicked -> {
                var values = ClientPreferences.FogMode.values();
                // The next mode follows declaration order and wraps around. The checks then run in
                // sequence: BAND falls back to FULL when the band is not allowed, and FULL falls
                // back to OFF. So an unavailable state can turn a requested BAND into OFF in one
                // click.
                ClientPreferences.FogMode next = values[(state.preferences().fogMode()
                        .ordinal() + 1) % values.length];
                if (next == ClientPreferences.FogMode.BAND && (!state.available()
                        || !state.rules().fogBand())) next = ClientPreferences.FogMode.FULL;
                if (next == ClientPreferences.FogMode.FULL && (!state.available()
                        || !state.rules().fogFull())) next = ClientPreferences.FogMode.OFF;
                state.setting("fogMode", next.name());
            });
        });
        FullscreenEventRegistry.FULLSCREEN_MAP_CLICK_EVENT.subscribe(getModId(), event -> {
            // Tools see every click first. Button index 2 at the PRE stage then opens a ping, and
            // the event is cancelled so JourneyMap does not handle it as well.
            tools.clicked(event);
            if (event.getStage() == FullscreenMapEvent.Stage.PRE && event.getButton() == 2
                    && (state.pings.usable() || state.pings.broadcastUsable())) {
                BlockPos at = event.getLocation();
                ping(event.getLevel().identifier().toString(), at.getX(), at.getY(), at.getZ());
                event.cancel();
            }
        });
        FullscreenEventRegistry.ADDON_BUTTON_DISPLAY_EVENT.subscribe(getModId(), event -> {
            ThemeButtonDisplay display = event.getThemeButtonDisplay();
            var hidden = state.preferences().hiddenButtons();
            // The button fields are reset before any buttons are added, so tick never updates a
            // button from an earlier layout. A hidden button leaves its field null and is not
            // counted.
            toolbarButton = null;
            fogCycleButton = null;
            mapToggleButton = null;
            sidebarButtons = 0;
            if (!hidden.contains("map")) {
                mapToggleButton = display.addThemeToggleButton(I18n.get("jmqol.map.toggle_on"),
                        I18n.get("jmqol.map.toggle_off"),
                        Identifier.fromNamespaceAndPath("jmqol",
                                "textures/gui/biome-map.png"), state.fullMap(),
                        clicked -> state.toggleMap());
                sidebarButtons++;
            }
            if (!hidden.contains("fog")) {
                fogCycleButton = display.addThemeButton(I18n.get("jmqol.fog.quick.title"),
                        Identifier.fromNamespaceAndPath("jmqol",
                                "textures/gui/war-fog.png"), clicked -> state.cycleFog());
                sidebarButtons++;
            }
            if (!hidden.contains("tools")) {
                display.addThemeButton(I18n.get("jmqol.tools.title"),
                        Identifier.fromNamespaceAndPath("jmqol",
                                "textures/gui/map-tools.png"),
                        clicked -> tools()).setTooltip(I18n.get("jmqol.tools.title"),
                        I18n.get("jmqol.tools.toolbar.tooltip"));
                sidebarButtons++;
            }
            if (!hidden.contains("legend")) {
                display.addThemeButton(I18n.get("jmqol.legend.title"),
                        Identifier.fromNamespaceAndPath("jmqol",
                                "textures/gui/biome-overview.png"),
                        clicked -> legend()).setTooltip(I18n.get("jmqol.legend.title"),
                        I18n.get("jmqol.legend.toolbar.tooltip"),
                        I18n.get("jmqol.legend.toggle.tooltip"));
                sidebarButtons++;
            }
            if (!hidden.contains("settings")) {
                toolbarButton = display.addThemeButton(I18n.get(INFO),
                        Identifier.fromNamespaceAndPath("jmqol",
                                "textures/gui/addon-settings.png"),
                        clicked -> options());
                sidebarButtons++;
            }
        });
        FullscreenEventRegistry.FULLSCREEN_MAP_MOVE_EVENT.subscribe(getModId(), event -> {
            // Hover data is stored here and used by tick for biome and structure hover, and by the
            // HUD during render.
            hovered = event.getLocation();
            hoveredDimension = event.getLevel().identifier().toString();
            hoveredMapBiome = mapBiome(event.getInfo());
        });
        FullscreenEventRegistry.FULLSCREEN_RENDER_EVENT.subscribe(getModId(), event -> {
            // The fullscreen handle is captured only while JourneyMap renders. Elsewhere it keeps
            // its last value, which is why every use compares mapHost with fullscreen.getScreen().
            fullscreen = event.getFullscreen();
            state.mapScreen(fullscreen.getScreen());
            try {
                hud.render(fullscreen, event.getGraphics(), hovered, hoveredDimension,
                        hoveredMapBiome);
            } catch (RuntimeException renderError) {
                // HUD errors are logged at debug level and swallowed, so the map frame itself
                // still renders.
                JourneyMapBiomeAddon.LOGGER.debug("Map HUD skipped", renderError);
            }
        });
        JourneyMapBiomeAddon.LOGGER.info(
                "Biome atlas V2: native JourneyMap options, theme line and map renderer initialized");
    }

    /**
     * Returns the screen drawn underneath when one of the three addon dialogs is open, otherwise
     * the current screen. Comparing the result with fullscreen.getScreen() tells whether the map
     * is the active host.
     */
    private Screen mapHost() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof BiomeColorScreen colors) return colors.getBackgroundScreen();
        if (screen instanceof MapToolsScreen tool) return tool.getBackgroundScreen();
        return screen instanceof BiomeLegendScreen legend
                ? legend.getBackgroundScreen() : screen;
    }

    @Override
    public boolean mapVisible() {
        // True only while one of the addon dialogs sits on top of the fullscreen map. The map open
        // on its own returns false, because the current screen must be one of those dialog types.
        return fullscreen != null && (Minecraft.getInstance().gui.screen()
                instanceof BiomeLegendScreen
                || Minecraft.getInstance().gui.screen() instanceof MapToolsScreen
                || Minecraft.getInstance().gui.screen() instanceof BiomeColorScreen)
                && mapHost() == fullscreen.getScreen();
    }

    @Override
    public void ping(String dimension, int x, int y, int z) {
        // A null audience from the ping screen is sent as TEAM.
        new PingScreen(I18n.get("jmqol.ping.window_at", x, z), false,
                (audience, target) -> state.pings.send(dimension, x, y, z,
                        audience == null ? MapPings.Audience.TEAM : audience, target)).display();
    }

    @Override
    public void legend() {
        // Acts as a toggle. An open color screen is only closed. An open tools screen is closed
        // and the current screen is read again before checking for a legend. A legend is opened
        // only when the fullscreen map is the host.
        Screen current = Minecraft.getInstance().gui.screen();
        if (current instanceof BiomeColorScreen colors) {
            colors.onClose();
            return;
        }
        if (current instanceof MapToolsScreen tool) {
            tool.onClose();
            current = Minecraft.getInstance().gui.screen();
        }
        if (current instanceof BiomeLegendScreen screen) {
            screen.onClose();
            return;
        }
        if (fullscreen != null && mapHost() == fullscreen.getScreen()) new BiomeLegendScreen().display();
        else state.notice("jmqol.legend.open_map");
    }

    @Override
    public void tools() {
        // Closes an open tools screen, otherwise opens one through openTools.
        if (Minecraft.getInstance().gui.screen() instanceof MapToolsScreen screen)
            screen.onClose();
        else openTools();
    }

    private void openTools() {
        // A color screen is closed first, and the current screen is read again because closing may
        // change it. If tools is already open nothing happens, and an open legend is closed, so at
        // most one addon dialog sits over the map.
        Screen current = Minecraft.getInstance().gui.screen();
        if (current instanceof BiomeColorScreen colors) {
            colors.onClose();
            current = Minecraft.getInstance().gui.screen();
        }
        if (current instanceof MapToolsScreen) return;
        if (current instanceof BiomeLegendScreen legend) legend.onClose();
        if (fullscreen != null && mapHost() == fullscreen.getScreen()) {
            // The tools model is switched to the map's current dimension before the screen is
            // built.
            tools.dimension(fullscreen.getUiState().dimension.identifier().toString());
            new MapToolsScreen(tools).display();
        } else state.notice("jmqol.tools.open_map");
    }

    @Override
    public boolean center(VisibleBiomeFinder.Target target) {
        // Returns false without moving the map when the fullscreen map is not hosting the current
        // screen.
        if (fullscreen == null || mapHost() != fullscreen.getScreen()) return false;
        fullscreen.centerOn(target.x(), target.z());
        return true;
    }

    @Override
    public boolean mark(VisibleBiomeFinder.Target target) {
        if (api == null) return false;
        // When the existing waypoint has the same dimension and block position as the request and
        // JourneyMap still knows it by GUID, it is reused. Otherwise a new waypoint is created,
        // for example when the user deleted it.
        if (targetWaypoint != null && markedTarget != null
                && markedTarget.key().dimension().equals(target.key().dimension())
                && targetWaypoint.getBlockPos().equals(new BlockPos(target.x(),
                target.key().y(), target.z()))
                && api.getWaypoint(getModId(), targetWaypoint.getGuid()) != null) return true;
        // The previous waypoint is removed first, so at most one target waypoint exists.
        clearTarget();
        try {
            Waypoint waypoint = WaypointFactory.createWaypoint(getModId(),
                    new BlockPos(target.x(), target.key().y(), target.z()),
                    I18n.get("jmqol.finder.waypoint_name", shortBiome(target.biome()), target.key().y()), target.key().dimension(),
                    false);
            waypoint.setDescription(I18n.get("jmqol.finder.waypoint_description",
                    target.biome(), target.key().step()));
            waypoint.setColor(0xE9BD54);
            api.addWaypoint(getModId(), waypoint);
            targetWaypoint = waypoint;
            markedTarget = target;
            // The dimension, purpose and distance are recorded here so tick can notice when the
            // player or settings move on and drop the target.
            markedPlayerDimension = Minecraft.getInstance().level == null ? ""
                    : Minecraft.getInstance().level.dimension().identifier().toString();
            markedPurpose = state.desiredPurpose();
            markedDistance = state.effectiveDistance();
            return true;
        } catch (RuntimeException e) {
            JourneyMapBiomeAddon.LOGGER.error("Could not create biome target waypoint", e);
            return false;
        }
    }

    @Override
    public void clearTarget() {
        // The fields are cleared before the removal call, so the target is forgotten even when
        // removal throws.
        Waypoint old = targetWaypoint;
        targetWaypoint = null;
        markedTarget = null;
        markedPlayerDimension = null;
        markedPurpose = null;
        if (old != null && api != null) {
            try {
                api.removeWaypoint(getModId(), old);
            } catch (RuntimeException e) {
                JourneyMapBiomeAddon.LOGGER.debug("Target waypoint already unavailable", e);
            }
        }
    }

    @Override
    public int shownOverlays() { return shown.size(); }

    @Override
    public boolean minimapOverlays() {
        return activeUi == Context.UI.Minimap && !shown.isEmpty();
    }

    @Override
    public boolean minimapOverlaysClipped() {
        // allMatch on an empty map returns true. The method reports true when nothing is shown or
        // when every overlay is a minimap polygon.
        return shown.values().stream().allMatch(shown ->
                shown.overlay() instanceof PolygonOverlay);
    }

    @Override
    public int worldPings() { return worldPings.count(); }

    @Override
    public int sidebarButtons() { return sidebarButtons; }

    @Override
    public int minimapPings() { return hud.minimapPingCount(); }

    @Override
    public boolean settingsOpen() { return JourneyMapSettings.editing(); }

    @Override
    public void policyChanged() { JourneyMapSettings.tick(); }

    @Override
    public void options() { JourneyMapSettings.open(); }

    @Override
    public void tick() {
        renderTick++;
        // Releases every retired texture whose delay has passed. The queue is sorted by after, so
        // the loop stops at the first entry that is not yet due.
        while (!retired.isEmpty() && retired.peekFirst().after() <= renderTick) {
            Minecraft.getInstance().getTextureManager().release(retired.removeFirst().texture());
        }
        JourneyMapSettings.tick();
        // The button state is pushed every tick because settings can change from places other than
        // the button.
        if (mapToggleButton != null) {
            mapToggleButton.setToggled(state.fullMap());
            mapToggleButton.setEnabled(state.available() && state.rules().fullMap());
            mapToggleButton.setTooltip(I18n.get(state.fullMap()
                    ? "jmqol.map.toggle_on" : "jmqol.map.toggle_off"),
                    I18n.get("jmqol.map.toggle_tooltip"));
        }
        if (fogCycleButton != null) {
            String label = I18n.get("jmqol.fog.quick.current", I18n.get(
                    "jmqol.fog.quick." + state.quickFog().name().toLowerCase(Locale.ROOT)));
            fogCycleButton.setLabels(label, label);
            fogCycleButton.setTooltip(label, I18n.get("jmqol.fog.quick.tooltip"));
        }
        boolean mapOpen = fullscreen != null && mapHost() == fullscreen.getScreen();
        // Access is refreshed only on the transition from closed to open, not on every tick while
        // the map stays open.
        if (mapOpen && !fullscreenOpen) state.refreshAccess();
        fullscreenOpen = mapOpen;
        tools.tick(fullscreen, fullscreen != null && mapHost() == fullscreen.getScreen());
        // The minimap HUD receives null while the fullscreen map is hosting, so minimap pings are
        // not tracked behind it.
        hud.tickMinimap(api, fullscreen != null && mapHost() == fullscreen.getScreen()
                ? null : api.getUIState(Context.UI.Minimap));
        worldPings.tick(api);
        // The target waypoint is dropped when data becomes unavailable, when purpose, distance or
        // the sample Y for its dimension changes, or when the player's dimension differs from the
        // one recorded at mark time.
        if (markedTarget != null && (!state.available()
                || state.desiredPurpose() != markedPurpose
                || state.effectiveDistance() != markedDistance
                || state.effectiveY(markedTarget.key().dimension()) != markedTarget.key().y()
                || Minecraft.getInstance().level == null
                || !Minecraft.getInstance().level.dimension().identifier().toString()
                .equals(markedPlayerDimension))) clearTarget();
        if (toolbarButton != null) toolbarButton.setTooltip(I18n.get(INFO),
                state.status(), state.summary());
        // The fullscreen map is used when it is hosting. Otherwise the minimap is used only when
        // the fullscreen UI state is inactive or missing, no addon dialog is open, the minimap
        // option is on, and the minimap reports bounds and a dimension.
        boolean fullscreenUi = fullscreen != null && fullscreen.getScreen() == mapHost();
        UIState ui = fullscreenUi ? fullscreen.getUiState() : api.getUIState(Context.UI.Fullscreen);
        boolean minimap = false;
        if (!fullscreenUi && (ui == null || !ui.active) && !mapVisible()
                && state.preferences().minimapEnabled()) {
            UIState mini = api.getUIState(Context.UI.Minimap);
            if (mini != null && mini.active && mini.blockBounds != null && mini.dimension != null) {
                ui = mini;
                minimap = true;
            }
        }
        activeUi = minimap ? Context.UI.Minimap : Context.UI.Fullscreen;
        boolean atlas = state.fullMap();
        ClientPreferences.FogMode fog = state.fogMode();
        // The atlas and fog are exclusive: while the atlas is shown, fog is off whatever fogMode
        // returns.
        boolean fogOn = !atlas && fog != ClientPreferences.FogMode.OFF;
        boolean slimeOn = state.slimeShown();
        boolean structuresOn = state.structuresShown();
        if (!fogOn) paintedCoverage.pause();
        // With no usable view or nothing to draw, hover, overview and viewport are reset, and
        // every overlay is removed so no stale tiles remain.
        if (ui == null || !(ui.active || mapVisible())
                || ui.blockBounds == null || !(atlas || fogOn || slimeOn || structuresOn)) {
            state.hoverStructure("");
            state.overviewBounds(null);
            state.viewport(List.of(), null, 0);
            if (!shown.isEmpty()) clear();
            return;
        }
        String dim = ui.dimension.identifier().toString();
        MapPayloads.Purpose source = state.desiredPurpose();
        // A data source is requested only for a dimension the server lists. Elsewhere only
        // client-side layers are drawn.
        if (source != null && state.dimensions().stream().noneMatch(d -> d.id().equals(dim))) source = null;
        int y = state.effectiveY(dim);
        // On the fullscreen map, the exact center from JourneyMap is used instead of the UI
        // state's mapCenter.
        boolean exactCenter = fullscreen != null && !minimap;
        double cx = exactCenter ? fullscreen.getCenterBlockX(true) : ui.mapCenter.getX();
        double cz = exactCenter ? fullscreen.getCenterBlockZ(true) : ui.mapCenter.getZ();
        double hx = (ui.blockBounds.maxX - ui.blockBounds.minX) / 2.0;
        double hz = (ui.blockBounds.maxZ - ui.blockBounds.minZ) / 2.0;
        // The minimap is centered on the camera. Both half extents become the larger one times √2,
        // so the planned square covers the view's diagonal. For example, half extents of 100 and
        // 60 become 141.4 for both.
        if (minimap) {
            Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
            cx = camera.x();
            cz = camera.z();
            hx = hz = Math.max(hx, hz) * Math.sqrt(2.0);
        }
        List<TileKey> keys = ViewportPlanner.plan(dim, y, cx - hx, cz - hz,
                cx + hx, cz + hz, ui.blockSize);
        state.overviewBounds(new BiomeOverview.Bounds(dim, y,
                cx - hx, cz - hz, cx + hx, cz + hz));
        // The context covers dimension, sample Y, atlas, fog mode, slime, structures and minimap.
        // Changing any of them rebuilds every tile, because the overlay type and layers differ.
        String next = dim + ":" + y + ":" + atlas + ":" + fog + ":" + slimeOn
                + ":" + structuresOn + ":" + minimap;
        if (!next.equals(context)) {
            clear();
            context = next;
        }
        // The distance is sent only for the FOG_BAND purpose. Every other source receives 0.
        state.viewport(keys, source, source == MapPayloads.Purpose.FOG_BAND
                ? state.effectiveDistance() : 0);
        if (fogOn) {
            paintedCoverage.tick(state.exploration, minimap ? null : fullscreen,
                    ui, cx - hx, cz - hz, cx + hx, cz + hz);
        }
        // The prefetch radius is the effective distance, but never less than 64.
        if (fogOn) state.exploration.prefetch(dim, cx - hx, cz - hz, cx + hx, cz + hz,
                Math.max(64, state.effectiveDistance()));
        // The pre-increment makes the first tick after a reset refresh at once. After that, a
        // refresh happens every 20 ticks, using the biome ids of all cached tiles in view.
        if (state.nativeTheme() && ++nativeColorTicks % 20 == 1) {
            Set<String> ids = new HashSet<>();
            for (TileKey key : keys) {
                MapPayloads.Result data = state.cached(key);
                if (data != null) ids.addAll(data.biomes());
            }
            nativeColors.refresh(dim, ids);
        }
        state.hover(hovered == null || !dim.equals(hoveredDimension) ? ""
                : shortBiome(state.biomeAt(dim, hovered.getX(), hovered.getZ())));
        OverlayPayloads.StructureMark structure = structuresOn && hovered != null
                && dim.equals(hoveredDimension)
                ? state.structureAt(dim, hovered.getX(), hovered.getZ()) : null;
        state.hoverStructure(structure == null ? ""
                : StructureNames.display(structure.structure()));
        // The loop iterates a copy because remove changes shown. Planned tiles that were fallbacks
        // go back to order 100. Unplanned tiles that TileTransition keeps drop to order 90 and are
        // re-shown so the new order takes effect. All other tiles are removed.
        for (TileKey key : new ArrayList<>(shown.keySet())) {
            if (keys.contains(key)) {
                if (fallbacks.remove(key)) {
                    shown.get(key).overlay().setDisplayOrder(100);
                    refresh(shown.get(key).overlay());
                }
            } else if (TileTransition.retain(key, keys, shown.keySet())) {
                if (fallbacks.add(key)) {
                    shown.get(key).overlay().setDisplayOrder(90);
                    refresh(shown.get(key).overlay());
                }
            } else remove(key);
        }
        // Background and fog caches keep only planned tiles. While fog is not animated, the fog
        // cache is emptied completely.
        backgrounds.keySet().removeIf(key -> !keys.contains(key));
        boolean animated = !atlas && fog != ClientPreferences.FogMode.OFF
                && state.preferences().fogAnimated();
        if (!animated) fogLayers.clear();
        else fogLayers.keySet().removeIf(key -> !keys.contains(key));
        // Whole seconds go into the stamp, so an animated tile is rebuilt at most about once per
        // second.
        long animation = animated ? System.nanoTime() / 1_000_000_000L : 0L;
        MapMeasurement measurement = tools.model();
        boolean measuring = !measurement.points().isEmpty();
        int uploads = 0;
        for (TileKey key : keys) {
            MapPayloads.Result data = state.cached(key);
            // In atlas mode a tile without data has nothing to draw, and tiles that failed to
            // upload are skipped until clear.
            if ((atlas && data == null) || failures.contains(key)) continue;
            // rasterStamp mixes style revision, tile revision and native color revision with
            // multipliers in the usual rolling-hash way. It identifies the background raster.
            long rasterStamp = 31L * state.styleRevision() + state.tileRevision(key)
                    + (state.nativeTheme() ? nativeColors.revision() * 131L : 0L);
            // BiomeRaster and the filter read from a 3×3 block of neighbours, so each neighbour's
            // revision is folded in. New data next door then redraws the edge.
            if (atlas || source != null) {
                for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                    TileKey neighbor = neighbor(key, dx, dz);
                    if (neighbor != null) rasterStamp = 31L * rasterStamp
                            + state.tileRevision(neighbor);
                }
            }
            long fogStamp = 31L * rasterStamp + (fogOn ? state.exploration.revision() : 0L) * 97L;
            long stamp = fogStamp + animation;
            long[] slimeBits = slimeOn ? state.slimeBits(key) : null;
            // Slime adds 0 when off, 1 when on with no bits yet, and 2 when bits are present. The
            // arrival of bits changes the stamp, but the bit contents do not.
            stamp = 31L * stamp + (!slimeOn ? 0 : slimeBits == null ? 1 : 2);
            List<OverlayPayloads.StructureMark> structureMarks = structuresOn
                    ? state.structureMarksNear(key) : null;
            stamp = 31L * stamp + (structuresOn ? state.structureStamp(key) : 0L);
            stamp = 31L * stamp + measurement.geometryRevision();
            // Measurement pixels depend on zoom, so the block size joins the stamp only while
            // points exist.
            if (measuring) stamp = 31L * stamp + Double.doubleToLongBits(ui.blockSize);
            Shown old = shown.get(key);
            // An unchanged stamp means the live overlay is current. A tile over the upload budget
            // keeps its old stamp and is tried again on the next tick.
            if (old != null && old.stamp == stamp) continue;
            // at most three tile uploads per tick
            if (uploads++ >= 3) continue;
            Raster background = backgrounds.get(key);
            // Without data, or when neither atlas nor fog is on, the chain starts from null pixels
            // and only the slime and structure layers can produce an image.
            if (data == null || !(atlas || fogOn)) {
                background = null;
                backgrounds.remove(key);
            } else if (background == null || background.stamp != rasterStamp) {
                background = new Raster(rasterStamp, BiomeRaster.render(key,
                        colors(key, data), state.heightData(key), state.renderStyle(),
                        state.contourInterval(), state.opacity()));
                // The filter is applied when the background is built, so the cached raster already
                // has it. It applies only inside the filter's dimension.
                if (!state.filterBiome().isEmpty() && key.dimension().equals(state.filterDimension()))
                    background = new Raster(rasterStamp, BiomeFilterRaster.apply(background.pixels,
                            matches(key, state.filterBiome())));
                backgrounds.put(key, background);
            }
            int[] pixels = background == null ? null : background.pixels;
            if (fogOn) {
                // A cached layer is reused only when animated and when its fogStamp matches.
                // Otherwise the layer is prepared again from the background, exploration coverage
                // and fog preferences.
                Fog cached = animated ? fogLayers.get(key) : null;
                FogRaster.Layer layer = cached != null && cached.stamp == fogStamp
                        ? cached.layer : FogRaster.prepare(key, pixels, fogField(dim), fog,
                        state.preferences().warFogStyle(), state.effectiveDistance(),
                        state.preferences().fogMinOpacity(),
                        state.preferences().fogMaxOpacity());
                if (animated) fogLayers.put(key, new Fog(fogStamp, layer));
                // Compose gets fractional seconds, so the animation phase is finer than the
                // one-second stamp step.
                pixels = FogRaster.compose(layer, animated, System.nanoTime() / 1_000_000_000D);
            }
            if (slimeBits != null) pixels = SlimeRaster.apply(key, pixels, slimeBits);
            if (structureMarks != null) pixels = StructureRaster.apply(key, pixels, structureMarks);
            // Null pixels mean no layer produced an image, so any old overlay for the tile is
            // removed.
            if (pixels == null) {
                remove(key);
                continue;
            }
            pixels = MeasurementRaster.apply(key, pixels, measurement, ui.blockSize);
            show(key, pixels, stamp);
        }
        // Fallbacks are checked again after the new tiles are shown, because retain depends on
        // which planned tiles are now in shown.
        for (TileKey old : new ArrayList<>(fallbacks))
            if (!TileTransition.retain(old, keys, shown.keySet())) remove(old);
        // Above 64 overlays, fallbacks are evicted in HashSet iteration order until the count fits
        // or no fallback remains. Planned tiles are never evicted here.
        while (shown.size() > 64 && !fallbacks.isEmpty())
            remove(fallbacks.iterator().next());
    }

    /**
     * Adapts exploration lookups to FogRaster's field interface, with the dimension fixed so the
     * raster can query plain x and z.
     */
    private FogRaster.Field fogField(String dimension) {
        return new FogRaster.Field() {
            @Override
            public ExplorationSource.Coverage coverage(int x, int z) {
                return state.exploration.coverage(dimension, x, z);
            }

            @Override
            public double distance(int x, int z, int radius) {
                return state.exploration.distance(dimension, x, z, radius);
            }
        };
    }

    private static String mapBiome(IBlockInfo info) {
        ClientLevel level = Minecraft.getInstance().level;
        // Any missing piece gives an empty string, which the HUD treats as having no map biome.
        if (info == null || info.getBlockState() == null || info.getBiome() == null
                || level == null) return "";
        Identifier id = level.registryAccess().lookupOrThrow(Registries.BIOME)
                .getKey(info.getBiome());
        return id == null ? "" : id.toString();
    }

    private static String shortBiome(String id) {
        if (id.isEmpty()) return "";
        // Builds the key from the id, turning colons and slashes into dots. For example,
        // "minecraft:plains" becomes "biome.minecraft.plains". The raw id is used when no
        // translation exists.
        return Component.translatableWithFallback("biome."
                + id.replace(':', '.').replace('/', '.'), id).getString();
    }

    /**
     * Returns null when the TileKey constructor rejects the shifted coordinates, so callers treat
     * an out-of-range neighbour like a missing tile.
     */
    private TileKey neighbor(TileKey key, int dx, int dz) {
        try {
            return new TileKey(key.dimension(), key.y(), key.lod(),
                    key.x() + dx, key.z() + dz);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Collects the sample arrays and biome ids of the 3×3 neighbourhood. Slot (dz+1)*3+dx+1 puts
     * the tile itself at 4; for example, dx=-1, dz=1 gives slot 6. It resolves one color per
     * palette entry.
     */
    private BiomeRaster.Colors colors(TileKey key, MapPayloads.Result own) {
        short[][] samples = new short[9][];
        String[][] ids = new String[9][];
        boolean nativeTheme = state.nativeTheme();
        boolean positionalTheme = nativeTheme
                && state.mapTheme() == ClientPreferences.MapTheme.JOURNEYMAP;
        Map<String, Integer> custom = state.preferences().biomeColors();
        int[][] fixed = new int[9][];
        NativeBiomeTheme.Color[][] positional =
                positionalTheme ? new NativeBiomeTheme.Color[9][] : null;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            int slot = (dz + 1) * 3 + dx + 1;
            TileKey other = neighbor(key, dx, dz);
            MapPayloads.Result data = other == null ? null : state.cached(other);
            // The center slot always uses the given result instead of a cache lookup, so it is
            // present even when the cache has no entry for it.
            if (dx == 0 && dz == 0) data = own;
            if (data == null) continue;
            samples[slot] = data.samples();
            ids[slot] = data.biomes().toArray(String[]::new);
            int size = ids[slot].length;
            fixed[slot] = new int[size];
            if (positional != null) positional[slot] = new NativeBiomeTheme.Color[size];
            for (int i = 0; i < size; i++) {
                String id = ids[slot][i];
                // Color order: without the native theme the atlas color is used. With it, a custom
                // color is made fully opaque, then the reference color is used, and under the
                // JourneyMap theme a positional tint object is used instead.
                Integer rgb = nativeTheme ? custom.get(id) : null;
                if (!nativeTheme) fixed[slot][i] = state.atlasColor(id);
                else if (rgb != null) fixed[slot][i] = 0xff000000 | rgb;
                else if (positional == null)
                    fixed[slot][i] = NativeBiomeTheme.referenceColor(id, key.dimension());
                else positional[slot][i] = nativeColors.color(id);
            }
        }
        return new BiomeRaster.Colors() {
            // packs the 3x3 neighbour slot into the high bits and the sample index into the low 12 bits
            private int position(int x, int z) {
                // x and z are sample offsets from the tile origin and must lie in -64..127, or
                // slot leaves 0..8. For example, x=-3 and z=70 give slot 6 at (61, 6). When that
                // neighbour is missing, the sample is clamped to the center tile at (0, 63).
                int slot = (Math.floorDiv(z, 64) + 1) * 3 + Math.floorDiv(x, 64) + 1;
                int sx = Math.floorMod(x, 64);
                int sz = Math.floorMod(z, 64);
                if (samples[slot] == null) {
                    slot = 4;
                    sx = Math.max(0, Math.min(63, x));
                    sz = Math.max(0, Math.min(63, z));
                }
                return (slot << 12) | (sz * 64 + sx);
            }

            @Override
            public String biomeAt(int x, int z) {
                int position = position(x, z);
                int slot = position >>> 12;
                // The palette index comes from the unsigned sample, so indexes up to 65535 work.
                return ids[slot][Short.toUnsignedInt(samples[slot][position & 0xfff])];
            }

            @Override
            public int at(int x, int z) {
                int position = position(x, z);
                int slot = position >>> 12;
                int index = Short.toUnsignedInt(samples[slot][position & 0xfff]);
                // A positional tint is evaluated at the world position of the sample: tile origin
                // plus offset times the tile step.
                NativeBiomeTheme.Color tint = positional == null ? null : positional[slot][index];
                return tint == null ? fixed[slot][index]
                        : tint.at(key.minX() + x * key.step(), key.minZ() + z * key.step());
            }
        };
    }

    /**
     * For each neighbour slot, the palette index of the wanted biome is stored, or -1 when the
     * tile is missing or lacks that biome. A sample then matches by comparing integers instead of
     * strings.
     */
    private BiomeFilterRaster.Matches matches(TileKey key, String id) {
        short[][] data = new short[9][];
        int[] targets = new int[9];
        Arrays.fill(targets, -1);
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            int slot = (dz + 1) * 3 + dx + 1;
            TileKey k = neighbor(key, dx, dz);
            MapPayloads.Result tile = k == null ? null : state.cached(k);
            if (tile == null) continue;
            data[slot] = tile.samples();
            targets[slot] = tile.biomes().indexOf(id);
        }
        return (x, z) -> {
            // Uses the same slot math as colors but does not clamp. Samples in a missing neighbour
            // simply do not match.
            int slot = (Math.floorDiv(z, 64) + 1) * 3 + Math.floorDiv(x, 64) + 1;
            return targets[slot] >= 0 && data[slot] != null
                    && Short.toUnsignedInt(data[slot][Math.floorMod(z, 64) * 64
                    + Math.floorMod(x, 64)]) == targets[slot];
        };
    }

    private void show(TileKey key, int[] data, long stamp) {
        Minecraft minecraft = Minecraft.getInstance();
        // Pixels are read row by row, 128 wide. Data shorter than 128×128 leaves the rest of the
        // image as created.
        NativeImage pixels = new NativeImage(128, 128, false);
        for (int i = 0; i < data.length; i++) pixels.setPixel(i % 128, i / 128, data[i]);
        Identifier texture = Identifier.fromNamespaceAndPath("jmqol",
                "v2/tiles/" + (++sequence));
        boolean registered = false;
        try {
            minecraft.getTextureManager().register(texture,
                    new DynamicTexture(() -> "Biome atlas", pixels));
            registered = true;
            Overlay displayable;
            if (activeUi == Context.UI.Minimap) {
                // The minimap polygon stretches the 128-pixel texture across the tile span. For
                // example, a span of 512 gives a scale of 4 blocks per texture pixel.
                double scale = key.span() / 128.0;
                displayable = new PolygonOverlay(getModId(),
                        ResourceKey.create(Registries.DIMENSION,
                                Identifier.parse(key.dimension())),
                        new ShapeProperties()
                                .setImageLocation(texture)
                                .setTexturePositionX(key.minX())
                                .setTexturePositionY(key.minZ())
                                .setTextureScaleX(scale)
                                .setTextureScaleY(scale)
                                .setFillColor(0x00ffffff)
                                .setFillOpacity(1f)
                                .setStrokeWidth(0f)
                                .setStrokeOpacity(0f),
                        new MapPolygon(
                                new BlockPos(key.minX(), 0, key.minZ()),
                                new BlockPos(key.minX(), 0, key.minZ() + key.span()),
                                new BlockPos(key.minX() + key.span(), 0,
                                        key.minZ() + key.span()),
                                new BlockPos(key.minX() + key.span(), 0, key.minZ())
                        ));
            } else {
                MapImage image = new MapImage(texture, 128, 128).setBlur(false).setOpacity(1f);
                displayable = new ImageOverlay(getModId(),
                        new BlockPos(key.minX(), 0, key.minZ()),
                        new BlockPos(key.minX() + key.span(), 0, key.minZ() + key.span()),
                        image);
            }
            // The title follows a fixed priority: atlas, then fog, then structures, then slime.
            displayable.setDimension(ResourceKey.create(
                            Registries.DIMENSION,
                            Identifier.parse(key.dimension())))
                    .setActiveUIs(new Context.UI[]{activeUi})
                    .setActiveMapTypes(Context.MapType.values())
                    .setDisplayOrder(100)
                    .setTitle(state.fullMap() ? I18n.get("jmqol.atlas.title")
                            : state.fogMode() != ClientPreferences.FogMode.OFF ? "WarFog"
                            : state.structuresShown() ? I18n.get("jmqol.structures.title")
                            : I18n.get("jmqol.slime.title"));
            api.show(displayable);
            // The old overlay for the key is removed only after its replacement is shown, so the
            // tile is never missing for a frame. The new entry is put afterwards because remove
            // deletes the key from shown.
            remove(key);
            shown.put(key, new Shown(displayable, texture, stamp));
        } catch (Exception e) {
            // The tile is marked failed so it is not retried every tick. A registered texture owns
            // the image and is released through the manager. An unregistered image is closed
            // directly.
            failures.add(key);
            state.displayError();
            if (registered) minecraft.getTextureManager().release(texture);
            else pixels.close();
            JourneyMapBiomeAddon.LOGGER.error("V2 map image could not be displayed", e);
        }
    }

    private void refresh(Overlay overlay) {
        // The overlay is shown again so JourneyMap picks up its changed display order. Failures
        // are only reported.
        try {
            api.show(overlay);
        } catch (Exception ignored) {
            state.displayError();
        }
    }

    // textures are released a few ticks later so the map no longer draws them
    private void retire(Identifier texture) {
        // The queue is capped at 128. Past that, the oldest textures are released at once, even
        // before their delay is over.
        retired.addLast(new Retired(texture, renderTick + 6L));
        while (retired.size() > 128) {
            Minecraft.getInstance().getTextureManager().release(retired.removeFirst().texture());
        }
    }

    private void remove(TileKey key) {
        // The key leaves fallbacks as well, so no fallback entry can point at an overlay that is
        // gone.
        fallbacks.remove(key);
        Shown old = shown.remove(key);
        if (old != null) {
            api.remove(old.overlay);
            retire(old.texture);
        }
    }

    @Override
    public void clear() {
        // Iterates a copy, because remove changes shown.
        for (TileKey key : new ArrayList<>(shown.keySet())) remove(key);
        // Failed tiles are forgotten, so a new context retries them, and all caches are dropped
        // along with the overlays.
        failures.clear();
        backgrounds.clear();
        fogLayers.clear();
        nativeColors.clear();
        nativeColorTicks = 0;
    }
}
