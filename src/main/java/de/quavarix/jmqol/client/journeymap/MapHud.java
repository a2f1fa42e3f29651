/*
 * Draws the world-map ping markers and corner HUD, and mirrors the pings onto the JourneyMap
 * minimap as polygon overlays. render converts each active ping's block position to screen pixels
 * using the map centre and scale, then hands it to ping; it then builds the info lines and scale
 * bar for hud unless the HUD is hidden. tickMinimap runs separately and keeps the overlays in
 * minimapPings, rebuilding them only when a cheap fingerprint of revision, fade levels and zoom
 * changes. hideMinimap must be called to remove overlays, since tickMinimap owns them between
 * calls.
 */
package de.quavarix.jmqol.client.journeymap;

import de.quavarix.jmqol.JourneyMapBiomeAddon;
import de.quavarix.jmqol.client.BiomeMapClient;
import de.quavarix.jmqol.client.MapPingClient;
import de.quavarix.jmqol.config.ClientPreferences;
import de.quavarix.jmqol.map.MapScaleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Everything drawn inside the world-map screen: ping markers (clamped to the screen edges,
 * with pulsing rings), the corner HUD with scale bar, cursor coordinates and biome, and the
 * minimap mirror of the pings. */
public final class MapHud {
    private static final int PANEL = 0xB0101824;
    private static final int TEXT = 0xFFEEF2F5;
    private static final int MUTED = 0xFFA6BACD;
    private static final int[] COLORS = {0xFF66CDDA, 0xFFE86760, 0xFF8FD16A, 0xFFC792EA, 0xFFF2A65A};
    private static final int SELF = 0xFFE9BD54;
    /**
     * Shared client state; pings and preferences are read through it on every frame and tick.
     */
    private final BiomeMapClient state = BiomeMapClient.INSTANCE;
    /**
     * Overlays currently shown on the minimap, kept so they can be removed before the next
     * rebuild.
     */
    private final List<PolygonOverlay> minimapPings = new ArrayList<>();
    /**
     * -1 is a sentinel that no real revision matches, so the next tickMinimap rebuilds.
     */
    private long minimapRevision = -1;
    private long minimapFade = -1;
    private double minimapScale;
    private String minimapDimension = "";

    static int color(MapPingClient.Shown ping) {
        // An explicit colour (any non-negative value) is made fully opaque; otherwise the player's
        // own pings use SELF and others get a colour chosen by sender hash, with floorMod keeping
        // negative hashes in 0..4.
        if (ping.color() >= 0) return 0xFF000000 | ping.color();
        return ping.self() ? SELF : COLORS[Math.floorMod(ping.sender().hashCode(), COLORS.length)];
    }

    /** The ping name plus the distance when the ping is in the player's current dimension. */
    static String label(MapPingClient.Shown ping) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.level().dimension().identifier().toString().equals(ping.dimension())) {
            // Horizontal distance from the player to the block centre, so a ping at x=10, z=0 seen
            // from 0.5, 0.5 rounds to 10.
            long distance = Math.round(Math.hypot(
                    ping.x() + 0.5 - player.getX(), ping.z() + 0.5 - player.getZ()));
            return I18n.get("jmqol.ping.label", ping.name(), distance);
        }
        return ping.name();
    }

    private static int alpha(int argb, double fade) {
        // Scales only the top alpha byte by fade, keeping RGB: 0xFF at fade 0.5 becomes
        // round(127.5)=128.
        return (int) Math.round((argb >>> 24) * fade) << 24 | argb & 0xFFFFFF;
    }

    /** Display pixels per block, or NaN while JourneyMap has no view bounds. */
    static double scale(IFullscreen map) {
        UIState ui = map.getUiState();
        if (ui == null || ui.blockBounds == null) return Double.NaN;
        // For example a 1920-pixel-wide screen showing a 960-block span gives 2 pixels per block.
        return map.getScreen().width / (ui.blockBounds.maxX - ui.blockBounds.minX);
    }

    /** Draws the screen pings (clamped to the screen edges) and the scale-bar HUD. */
    void render(IFullscreen map, GuiGraphicsExtractor g, BlockPos hovered,
                String hoveredDimension, String mapBiome) {
        UIState ui = map.getUiState();
        if (ui == null || ui.dimension == null) return;
        String dimension = ui.dimension.identifier().toString();
        double scale = scale(map);
        // NaN, infinite or non-positive scale would put every marker at a meaningless position, so
        // nothing is drawn.
        if (!Double.isFinite(scale) || scale <= 0) return;
        Screen screen = map.getScreen();
        double cx = map.getCenterBlockX(true);
        double cz = map.getCenterBlockZ(true);
        for (MapPingClient.Shown ping : state.pings.active(dimension)) {
            // Screen centre plus the offset from the map centre in pixels: with width 800, cx=100,
            // ping x=110 and scale 2 this gives 400 + 10.5*2 = 421.
            ping(g, ping, screen.width / 2.0 + (ping.x() + 0.5 - cx) * scale,
                    screen.height / 2.0 + (ping.z() + 0.5 - cz) * scale, screen.width, screen.height);
        }
        if (state.preferences().hideMapHud()) return;
        // Cursor details are shown only when the hovered block belongs to the displayed dimension.
        boolean here = dimension.equals(hoveredDimension);
        hud(g, screen.width, screen.height, scale, here ? hovered : null, dimension,
                here ? mapBiome : "");
    }

    private void hud(GuiGraphicsExtractor g, int screenWidth, int height, double scale,
                     BlockPos at, String dim, String mapBiome) {
        Font font = Minecraft.getInstance().font;
        List<String> lines = new ArrayList<>();
        if (at != null) {
            lines.add(I18n.get("jmqol.hud.position", at.getX(), at.getZ()));
            String biome = biome(dim, at, mapBiome);
            if (!biome.isEmpty()) lines.add(biome);
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null && player.level().dimension().identifier().toString().equals(dim)) {
                lines.add(I18n.get("jmqol.hud.distance", Math.round(Math.hypot(
                        at.getX() + 0.5 - player.getX(), at.getZ() + 0.5 - player.getZ()))));
            }
        }
        // The bar may be null, in which case only the info panel is drawn.
        MapScaleBar.Bar bar = MapScaleBar.choose(scale, 100);
        ClientPreferences.HudCorner corner = state.preferences().hudCorner();
        // Anything but BOTTOM_LEFT is on the right; only TOP_RIGHT is at the top.
        boolean right = corner != ClientPreferences.HudCorner.BOTTOM_LEFT;
        boolean top = corner == ClientPreferences.HudCorner.TOP_RIGHT;
        int barWidth = bar == null ? 0 : Math.max(bar.pixels(), font.width(bar.label())) + 8;
        int infoWidth = lines.stream().mapToInt(font::width).max().orElse(0) + 8;
        // Ten pixels per text line plus four of padding, matching the spacing used in info.
        int infoHeight = lines.size() * 10 + 4;
        // Bottom layouts build upward from this baseline: the 14-pixel bar first, a 2-pixel gap,
        // then the info panel above it; the top layout builds downward from y=36.
        int y = top ? 36 : height - (right ? 6 : 30);
        if (top) {
            if (!lines.isEmpty()) {
                info(g, font, lines, x(right, screenWidth, infoWidth), y, infoWidth, infoHeight);
                y += infoHeight + 2;
            }
            if (bar != null) scaleBar(g, font, bar, x(right, screenWidth, barWidth), y, barWidth);
            return;
        }
        if (bar != null) {
            y -= 14;
            scaleBar(g, font, bar, x(right, screenWidth, barWidth), y, barWidth);
            y -= 2;
        }
        if (!lines.isEmpty()) {
            info(g, font, lines, x(right, screenWidth, infoWidth), y - infoHeight, infoWidth, infoHeight);
        }
    }

    private static int x(boolean right, int screenWidth, int width) {
        return right ? screenWidth - 6 - width : 6;
    }

    private static void scaleBar(GuiGraphicsExtractor g, Font font, MapScaleBar.Bar bar,
                                 int left, int top, int width) {
        g.fill(left, top, left + width, top + 14, PANEL);
        int x = left + 4;
        int y = top + 10;
        // Horizontal rule bar.pixels() wide at the bar's baseline, with 4-pixel ticks at each end.
        g.fill(x, y, x + bar.pixels(), y + 1, TEXT);
        g.fill(x, y - 3, x + 1, y + 1, TEXT);
        g.fill(x + bar.pixels() - 1, y - 3, x + bar.pixels(), y + 1, TEXT);
        g.text(font, bar.label(), x + 3, top + 2, TEXT, false);
    }

    private static void info(GuiGraphicsExtractor g, Font font, List<String> lines,
                             int left, int top, int width, int height) {
        g.fill(left, top, left + width, top + height, PANEL);
        for (int i = 0; i < lines.size(); i++) {
            // The first line, the cursor position, is drawn muted; the rest use the main text
            // colour.
            g.text(font, lines.get(i), left + 4, top + 3 + i * 10, i == 0 ? MUTED : TEXT, false);
        }
    }

    /** The actual chunk biome when loaded, else the biome reported by the map, else the
     * prediction, else a localized unknown. */
    public static String biome(String dimension, BlockPos at, String mapBiome) {
        ClientLevel level = Minecraft.getInstance().level;
        // Chunk coordinates are block coordinates shifted right by 4; getChunk is asked not to
        // load, so only chunks already held at FULL status give a real biome.
        if (level != null && level.dimension().identifier().toString().equals(dimension)
                && level.getChunkSource().getChunk(at.getX() >> 4, at.getZ() >> 4,
                ChunkStatus.FULL, false) != null) {
            Optional<ResourceKey<Biome>> key = level
                    .getBiome(at.atY(Math.clamp(at.getY(), level.getMinY(), level.getMaxY())))
                    .unwrapKey();
            if (key.isPresent()) {
                return I18n.get("jmqol.hud.biome", name(key.get().identifier().toString()));
            }
        }
        if (!mapBiome.isEmpty()) return I18n.get("jmqol.hud.biome", name(mapBiome));
        String predicted = BiomeMapClient.INSTANCE.biomeAt(dimension, at.getX(), at.getZ());
        return predicted.isEmpty()
                ? I18n.get("jmqol.hud.biome_unknown")
                : I18n.get("jmqol.hud.biome_predicted", name(predicted));
    }

    private static String name(String id) {
        // A biome id such as minecraft:plains becomes the key biome.minecraft.plains, with the raw
        // id shown if no translation exists.
        return Component.translatableWithFallback("biome." + id.replace(':', '.').replace('/', '.'), id).getString();
    }

    private static void ping(GuiGraphicsExtractor g, MapPingClient.Shown ping, double sx, double sy,
                             int w, int h) {
        double fade = ping.fade();
        // Nearly faded pings are skipped entirely.
        if (fade < 0.05) return;
        int color = alpha(color(ping), fade);
        boolean inside = sx >= 0 && sy >= 0 && sx < w && sy < h;
        // Clamping to 8 pixels from each edge pins off-screen pings to the border; the pulsing
        // ring is drawn only for pings that are truly on screen.
        int x = (int) Math.round(Math.max(8, Math.min(w - 8, sx)));
        int y = (int) Math.round(Math.max(8, Math.min(h - 8, sy)));
        if (inside) {
            // Phase runs 0 to 1 over a 1.2-second cycle since the ping appeared; at phase 0.5 the
            // radius is 10, alpha is 104 times fade and the ring has 28 dots.
            double phase = (System.nanoTime() - ping.since()) % 1_200_000_000L / 1_200_000_000.0;
            int radius = 4 + (int) Math.round(phase * 12);
            int alpha = (int) Math.round((1.0 - phase) * 208 * fade);
            int ring = (alpha << 24) | (color & 0xFFFFFF);
            int points = 8 + radius * 2;
            for (int i = 0; i < points; i++) {
                double a = Math.PI * 2 * i / points;
                int px = x + (int) Math.round(Math.cos(a) * radius);
                int py = y + (int) Math.round(Math.sin(a) * radius);
                g.fill(px, py, px + 1, py + 1, ring);
            }
        }
        g.fill(x - 3, y - 3, x + 3, y + 3, alpha(0xFF101824, fade));
        g.fill(x - 2, y - 2, x + 2, y + 2, color);
        Font font = Minecraft.getInstance().font;
        // The label sits 14 pixels above the marker unless that would leave the screen top, then 6
        // pixels below.
        int labelY = y - 14 < 2 ? y + 6 : y - 14;
        g.centeredText(font, label(ping), x, labelY, color);
    }

    /** Keeps the minimap mirror of the pings in sync, rebuilding the overlays only when the
     * pings, their fade, the minimap scale or its dimension changed. */
    void tickMinimap(IClientAPI api, UIState mini) {
        // Overlays are wanted only for an active minimap with a dimension, a positive block size
        // and minimap pings not hidden in preferences.
        boolean shown = mini != null && mini.active && mini.dimension != null
                && mini.blockSize > 0 && !state.preferences().hideMinimapPings();
        long revision = state.pings.revision();
        String dimension = shown ? mini.dimension.identifier().toString() : "";
        long fade = 0;
        for (MapPingClient.Shown ping : state.pings.active(dimension)) {
            // Each fade is quantised to 0..10 and folded base 11 into one number, so fades 1.0
            // then 0.5 give 10 then 115; small fade changes do not force a rebuild.
            fade = fade * 11 + Math.round(ping.fade() * 10);
        }
        if (shown && revision == minimapRevision && fade == minimapFade
                && mini.blockSize == minimapScale && dimension.equals(minimapDimension)) return;
        // Old overlays are always removed before rebuilding or when the minimap is not shown.
        hideMinimap(api);
        if (!shown) return;
        minimapRevision = revision;
        minimapFade = fade;
        minimapScale = mini.blockSize;
        minimapDimension = dimension;
        // Radius in blocks: a block size of 1 gives 5, while 4 gives 1.25, which is raised to the
        // 2.5 minimum.
        double radius = Math.max(2.5, 5.0 / mini.blockSize);
        for (MapPingClient.Shown ping : state.pings.active(dimension)) {
            float opacity = (float) ping.fade();
            if (opacity < 0.05f) continue;
            List<BlockPos> ring = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * 2 * i / 12;
                // Twelve points around the block centre approximate a circle; Y is irrelevant for
                // a flat map polygon.
                ring.add(BlockPos.containing(ping.x() + 0.5 + Math.cos(a) * radius, 0,
                        ping.z() + 0.5 + Math.sin(a) * radius));
            }
            PolygonOverlay overlay = new PolygonOverlay("jmqol",
                    ResourceKey.create(Registries.DIMENSION, Identifier.parse(ping.dimension())),
                    new ShapeProperties().setFillColor(color(ping) & 0xFFFFFF)
                            .setFillOpacity(0.9f * opacity).setStrokeColor(0x101824)
                            .setStrokeOpacity(opacity).setStrokeWidth(1f),
                    new MapPolygon(ring));
            overlay.setActiveUIs(new Context.UI[]{Context.UI.Minimap})
                    .setActiveMapTypes(Context.MapType.values())
                    .setDisplayOrder(1000)
                    .setTitle(ping.name());
            try {
                api.show(overlay);
                // Only overlays that were shown successfully are tracked for later removal.
                minimapPings.add(overlay);
            } catch (Exception e) {
                JourneyMapBiomeAddon.LOGGER.debug("Minimap ping not shown", e);
            }
        }
    }

    void hideMinimap(IClientAPI api) {
        for (PolygonOverlay overlay : minimapPings) api.remove(overlay);
        minimapPings.clear();
        // Resetting the revision forces the next tickMinimap to rebuild rather than trust the
        // cache.
        minimapRevision = -1;
    }

    int minimapPingCount() {
        return minimapPings.size();
    }
}
