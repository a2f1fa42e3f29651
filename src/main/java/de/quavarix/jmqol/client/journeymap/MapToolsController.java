/*
 * Keeps the measurement tool's state in step with the JourneyMap fullscreen map: clicks add points
 * to a MapMeasurement, and each tick redraws that model as polygon overlays. Waypoints can be
 * placed at the model's targets and portal link. Ruler pins, portal pin and overlays are
 * remembered here so they can be removed when the world, connection or dimension changes. tick is
 * the driver: it detects those changes first and then redraws only when the geometry revision,
 * zoom or language differs from the last drawing.
 */
package de.quavarix.jmqol.client.journeymap;

import de.quavarix.jmqol.JourneyMapBiomeAddon;
import de.quavarix.jmqol.map.MapMeasurement;
import de.quavarix.jmqol.map.PortalLink;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.api.v2.common.waypoint.WaypointFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

public final class MapToolsController {
    private final MapMeasurement model = new MapMeasurement();
    private final List<PolygonOverlay> overlays = new ArrayList<>();
    /**
     * level and language are compared by reference in tick to notice a world or language switch.
     * portalConnection records which connection the portal pin was made on. picking gates whether
     * fullscreen clicks become points.
     */
    private IClientAPI api; private IFullscreen fullscreen; private final Map<MapMeasurement.Target, Waypoint> pins = new EnumMap<>(MapMeasurement.Target.class); private Waypoint portalPin; private Object portalConnection; private boolean guidesRequested; private Object level; private Object language; private boolean picking;
    /**
     * Counts ruler pins plus the single portal pin, if one exists.
     */
    public int pinCount() { return pins.size() + (portalPin == null ? 0 : 1); }
    public void requestPortalGuide() { model.guide(MapMeasurement.Guide.PORTAL); guidesRequested = true; }
    /**
     * Reads and resets the flag, so each request is reported once.
     */
    boolean takeGuidesRequest() { boolean result = guidesRequested; guidesRequested = false; return result; }
    public boolean pinPortal() {
        PortalLink.Link link = model.portalLink(); var minecraft = Minecraft.getInstance();
        // Needs the JourneyMap API, a computed portal link and a player, whose height is used for
        // the pin.
        if (api == null || link == null || minecraft.player == null) return false;
        try {
            // Only one portal pin exists at a time, so any earlier one is removed first.
            removePortalPin();
            // Keep the pin inside the buildable height of the target dimension
            boolean nether = "minecraft:the_nether".equals(link.target()); int y = minecraft.player.blockPosition().getY();
            // Example: a player at y=200 gets a nether pin at y=126, while an overworld-bound pin
            // keeps y=200.
            y = nether ? Math.max(1, Math.min(126, y)) : Math.max(-63, Math.min(319, y));
            Waypoint waypoint = WaypointFactory.createWaypoint("jmqol", new BlockPos(link.x(), y, link.z()),
                I18n.get("jmqol.tools.portal.pin_name", I18n.get(nether ? "jmqol.tools.portal.nether" : "jmqol.tools.portal.overworld"), link.x(), link.z()), link.target(), false);
            waypoint.setDescription(I18n.get("jmqol.tools.portal.pin_note")); waypoint.setColor(0xB48CF2);
            // The connection is stored so tick can drop this pin once the client is on a different
            // connection.
            api.addWaypoint("jmqol", waypoint); portalPin = waypoint; portalConnection = minecraft.getConnection(); problem = ""; return true;
        } catch (RuntimeException exception) { problem = "jmqol.tools.pin_failed"; JourneyMapBiomeAddon.LOGGER.warn("Could not create portal waypoint", exception); return false; }
    }
    private void removePortalPin() {
        if (portalPin != null && api != null) {
            try { api.removeWaypoint("jmqol", portalPin); } catch (RuntimeException exception) { JourneyMapBiomeAddon.LOGGER.debug("Portal waypoint unavailable", exception); }
        }
        // Local references are cleared even if JourneyMap failed to remove the waypoint.
        portalPin = null; portalConnection = null;
    }
    public boolean focus(MapMeasurement.Target target) {
        var point = model.target(target); if (fullscreen == null || point == null) return false;
        fullscreen.centerOn(point.x(), point.z()); return true;
    }
    public boolean pin(MapMeasurement.Target target) {
        // The pin uses the player's current height, since the model only has x and z.
        var point = model.target(target); Minecraft minecraft = Minecraft.getInstance(); if (api == null || point == null || minecraft.player == null) return false;
        try {
            // Replaces any earlier pin for the same target, so each target has at most one pin.
            Waypoint old = pins.remove(target); if (old != null) api.removeWaypoint("jmqol", old);
            Waypoint waypoint = WaypointFactory.createWaypoint("jmqol",
                new BlockPos((int) Math.floor(point.x()), minecraft.player.blockPosition().getY(), (int) Math.floor(point.z())),
                I18n.get("jmqol.tools.pin_name", I18n.get("jmqol.tools.target." + target.name().toLowerCase(Locale.ROOT)),
                    coordinate(point.x()), coordinate(point.z())), model.dimension(), false);
            waypoint.setDescription(I18n.get("jmqol.tools.pin_note"));
            waypoint.setColor(target == MapMeasurement.Target.MIDPOINT ? 0x66CDDA : 0xE9BD54);
            api.addWaypoint("jmqol", waypoint); pins.put(target, waypoint); problem = ""; return true;
        } catch (RuntimeException exception) {
            problem = "jmqol.tools.pin_failed"; JourneyMapBiomeAddon.LOGGER.warn("Could not create planning waypoint", exception); return false;
        }
    }
    /**
     * Whole numbers print without decimals, others with one, always with a dot: 3.0 gives "3",
     * 12.5 gives "12.5".
     */
    public static String coordinate(double value) {
        return value == Math.rint(value) ? String.format(Locale.ROOT, "%.0f", value) : String.format(Locale.ROOT, "%.1f", value);
    }
    public void clearPins() { removePortalPin(); dropRulerPins(); }
    private void dropRulerPins() {
        if (api != null) for (Waypoint pin : pins.values()) {
            try { api.removeWaypoint("jmqol", pin); } catch (RuntimeException exception) { JourneyMapBiomeAddon.LOGGER.debug("Planning waypoint unavailable", exception); }
        }
        pins.clear();
    }
    /**
     * problem holds a translation key, not text. An empty key means no problem, and problem()
     * translates it only when asked. The -1 values mark "nothing drawn", so the next tick must
     * redraw.
     */
    private long drawnRevision = -1L; private double drawnScale = -1.0; private String problem = "";
    public MapMeasurement model() { return model; } public String problem() { return problem.isEmpty() ? "" : I18n.get(problem); } public int overlayCount() { return overlays.size(); }
    void initialize(IClientAPI journeyMapApi) { api = journeyMapApi; } void pick(boolean active) { picking = active; }
    /**
     * Only acts during the PRE stage with button 1 while picking is on. Cancelling stops the
     * fullscreen map from also handling the click. The clicked level's identifier becomes the
     * point's dimension.
     */
    void clicked(FullscreenMapEvent.ClickEvent event) { if (picking && event.getStage() == FullscreenMapEvent.Stage.PRE && event.getButton() == 1) { add(event.getLevel().identifier().toString(), event.getLocation().getX(), event.getLocation().getZ()); event.cancel(); } }
    /**
     * Ruler pins were placed in the old dimension's coordinates, so they are dropped before the
     * model switches.
     */
    public void dimension(String dimension) { if (!dimension.equals(model.dimension())) dropRulerPins(); model.dimension(dimension); }
    /**
     * An IllegalArgumentException from the model is reported as the point being outside. A false
     * result from model.add is reported as the point limit.
     */
    public boolean add(String dimension, int x, int z) { try { dimension(dimension); boolean accepted = model.add(new MapMeasurement.Point(x, z)); problem = accepted ? "" : "jmqol.tools.point_limit"; return accepted; } catch (IllegalArgumentException exception) { problem = "jmqol.tools.outside"; return false; } }
    public void clear() { clearPins(); model.clear(); problem = ""; hide(); }
    /**
     * Pins are dropped because the targets they mark may move once the last point is undone.
     */
    public void undo() { dropRulerPins(); model.undo(); problem = ""; }

    public void tick(IFullscreen map, boolean open) {
        // The map reference is refreshed every tick so focus can center it.
        fullscreen = map; Minecraft minecraft = Minecraft.getInstance(); Object current = minecraft.level;
        if (portalPin != null && minecraft.getConnection() != portalConnection) removePortalPin();
        // A new or absent level means a world change or disconnect, so the measurement starts
        // over.
        if (current != level) { dropRulerPins(); model.clear(); problem = ""; hide(); level = current; }
        if (minecraft.level != null) model.portalRatio(portalRatio(minecraft.level));
        // With nothing to draw on, overlays are removed. hide also resets the drawn state, so
        // reopening the map forces a redraw.
        if (current == null || map == null || !open || map.getUiState().dimension == null) { hide(); return; }
        // The model follows the dimension shown on the map, not the player's.
        dimension(map.getUiState().dimension.identifier().toString()); double scale = map.getUiState().blockSize;
        // A non-finite or non-positive zoom cannot size the strokes, so nothing is drawn.
        if (!Double.isFinite(scale) || scale <= 0.0) { hide(); return; }
        // Redraw only when geometry, zoom or language changed
        if (model.geometryRevision() == drawnRevision && scale == drawnScale && language == Language.getInstance()) return;
        // Old overlays are removed before the drawn state is recorded and new ones are built.
        hide(); drawnRevision = model.geometryRevision(); drawnScale = scale; language = Language.getInstance();
        try {
            List<MapMeasurement.Point> points = model.points();
            // A closed shape whose area is not finite is drawn in a different color.
            int color = model.closed() && !Double.isFinite(model.area()) ? 0xE86760 : 0xE9BD54;
            // The stroke half-width is about 1.25 screen units in blocks, clamped to between 0.75
            // and 512. A scale of 0.5 gives 2.5, and a scale of 4 gives 0.3125, raised to 0.75.
            double half = Math.max(0.75D, Math.min(512D, 1.25D / scale));
            for (int index = 1; index < points.size(); index++) segment(points.get(index - 1), points.get(index), half, color);
            // A closed shape also gets the segment from the last point back to the first.
            if (model.closed()) segment(points.getLast(), points.getFirst(), half, color);
            if (!points.isEmpty()) { dot(points.getFirst(), half * 2.0D, color); if (points.size() > 1) dot(points.getLast(), half * 2.0D, color); }
            var midpoint = model.target(MapMeasurement.Target.MIDPOINT); if (midpoint != null) dot(new MapMeasurement.Point((int) Math.floor(midpoint.x()), (int) Math.floor(midpoint.z())), half * 2.0D, 0x66CDDA);
            var circle = model.circlePoints(); if (!circle.isEmpty()) show(circle.stream().map(point -> new BlockPos(point.x(), 0, point.z())).toList(), 0x66CDDA, true);
            var portal = model.portalLink(); if (portal != null) show(List.of(pos(portal.minX(), portal.minZ()), pos(portal.maxX(), portal.minZ()), pos(portal.maxX(), portal.maxZ()), pos(portal.minX(), portal.maxZ())), 0xB48CF2, true);
            if (model.guide() == MapMeasurement.Guide.CHUNK && model.chunkBounds() != null) { var bounds = model.chunkBounds(); show(List.of(new BlockPos(bounds.minX(), 0, bounds.minZ()), new BlockPos(bounds.maxX(), 0, bounds.minZ()), new BlockPos(bounds.maxX(), 0, bounds.maxZ()), new BlockPos(bounds.minX(), 0, bounds.maxZ())), 0x66CDDA, true); }
            // Each successful redraw resets the problem, unless an enabled circle with a center
            // does not fit.
            problem = model.circleEnabled() && model.center() != null && !model.circleFits() ? "jmqol.tools.circle_outside" : "";
        } catch (Exception exception) { hide(); drawnRevision = model.geometryRevision(); drawnScale = scale; problem = "jmqol.tools.render_failed"; JourneyMapBiomeAddon.LOGGER.error("Could not display map measurement", exception); }
    }

    /**
     * With vanilla types the nether scale is 8 and the overworld scale is 1, giving 8. Missing
     * types, a non-finite or non-positive result, or an exception all fall back to 8.
     */
    static double portalRatio(Level level) {
        try {
            Registry<DimensionType> types = level.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE);
            Optional<DimensionType> over = types.getOptional(BuiltinDimensionTypes.OVERWORLD); Optional<DimensionType> nether = types.getOptional(BuiltinDimensionTypes.NETHER);
            if (over.isEmpty() || nether.isEmpty()) return PortalLink.DEFAULT_RATIO;
            double value = nether.get().coordinateScale() / over.get().coordinateScale();
            return Double.isFinite(value) && value > 0.0D ? value : PortalLink.DEFAULT_RATIO;
        } catch (RuntimeException exception) { JourneyMapBiomeAddon.LOGGER.debug("Dimension types unavailable", exception); return PortalLink.DEFAULT_RATIO; }
    }

    private void segment(MapMeasurement.Point a, MapMeasurement.Point b, double half, int color) throws Exception {
        // Zero-length segments, such as two identical points, are skipped to avoid dividing by
        // zero.
        double dx = (double) b.x() - a.x(), dz = (double) b.z() - a.z(), length = Math.hypot(dx, dz); if (length == 0D) return;
        // (nx, nz) is the unit normal scaled to half. For a=(0,0), b=(10,0) and half=1 it is
        // (0,1), giving the rectangle (0,1),(0,-1),(10,-1),(10,1).
        double nx = -dz / length * half, nz = dx / length * half;
        show(List.of(pos(a.x()+nx,a.z()+nz), pos(a.x()-nx,a.z()-nz), pos(b.x()-nx,b.z()-nz), pos(b.x()+nx,b.z()+nz)), color, false);
    }
    /**
     * Draws a filled square of half-side r centered on the point.
     */
    private void dot(MapMeasurement.Point point, double r, int color) throws Exception {
        show(List.of(pos(point.x()-r,point.z()-r), pos(point.x()+r,point.z()-r), pos(point.x()+r,point.z()+r), pos(point.x()-r,point.z()+r)), color, false);
    }
    /**
     * Overlay corners are rounded to whole blocks at height 0.
     */
    private static BlockPos pos(double x, double z) { return new BlockPos((int) Math.round(x), 0, (int) Math.round(z)); }
    private void show(List<BlockPos> points, int color, boolean outline) throws Exception {
        // Outlines get only a stroke and no fill, while other shapes get only a fill.
        ShapeProperties properties = new ShapeProperties().setStrokeColor(color).setStrokeWidth(outline ? 2F : 0F).setStrokeOpacity(outline ? 1F : 0F).setFillColor(color).setFillOpacity(outline ? 0F : 1F);
        // Each overlay is tied to the model's current dimension, which tick has just synced with
        // the map.
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(model.dimension()));
        PolygonOverlay overlay = new PolygonOverlay("jmqol", key, properties, new MapPolygon(points));
        overlay.setActiveUIs(new Context.UI[]{Context.UI.Fullscreen}).setActiveMapTypes(Context.MapType.values()).setDisplayOrder(200).setTitle(I18n.get("jmqol.tools.title"));
        // Each shown overlay is recorded so hide can remove it later.
        api.show(overlay); overlays.add(overlay);
    }
    /**
     * Resetting the drawn revision and scale makes the next open tick rebuild everything.
     */
    private void hide() { if (api != null) for (PolygonOverlay overlay : overlays) api.remove(overlay); overlays.clear(); drawnRevision = -1L; drawnScale = -1D; }
}
