/*
 * Shows a pause-screen popup panel over a background map screen and edits the shared
 * MapMeasurement model through MapToolsController. A row of tabs picks the guide mode (the ruler
 * when the guide is OFF, otherwise circle, portal or chunk), and each mode gets its own controls
 * and readout lines. init sizes the panel and creates the two text fields once. rebuild then lays
 * everything out, recreates all widgets and stores the model revision, and tick calls rebuild
 * again whenever that revision moves. renderPopupScreen draws at the y positions rebuild stored.
 * Mouse input outside the panel is passed to backgroundScreen.
 */
package de.quavarix.jmqol.client.journeymap;

import de.quavarix.jmqol.map.MapMeasurement;
import de.quavarix.jmqol.map.PortalLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import journeymap.api.v2.client.ui.component.LayeredScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class MapToolsScreen extends LayeredScreen {
    private final MapToolsController tools;
    private EditBox speed;
    private EditBox radius;
    private int left;
    private int top;
    private int w;
    private int h;
    /**
     * Replaced by the model's revision on every rebuild; tick compares against it to notice model
     * changes.
     */
    private long revision = -1;
    /**
     * Which ruler point the focus, copy and pin buttons act on; it is screen-only state and is
     * ignored outside the ruler tab, where active() uses END.
     */
    private MapMeasurement.Target target = MapMeasurement.Target.MIDPOINT;
    /**
     * Text line height; row below is the vertical pitch of a widget row, both shrunk on short
     * screens.
     */
    private int line;
    private int row;
    /**
     * These y positions are written by rebuild and only read by renderPopupScreen, so text always
     * lines up with the widget layout of the last rebuild.
     */
    private int hintY;
    private int valuesY;
    private int pointY;
    private int dividerY;
    private int footerDividerY;

    public MapToolsScreen(MapToolsController tools) {
        super(Component.translatable("jmqol.tools.title"));
        this.tools = tools;
        // A pending guides request switches the ruler to the circle guide, but never overrides a
        // guide that is already selected.
        if (tools.takeGuidesRequest() && tools.model().guide() == MapMeasurement.Guide.OFF)
            tools.model().guide(MapMeasurement.Guide.CIRCLE);
    }

    public MapToolsController controller() {
        return tools;
    }

    /**
     * Guide tabs have no target picker, so they always act on the END point.
     */
    private MapMeasurement.Target active() {
        return tab() == MapMeasurement.Guide.OFF ? target : MapMeasurement.Target.END;
    }

    private MapMeasurement.Guide tab() {
        return tools.model().guide();
    }

    @Override
    protected void init() {
        // Half the screen width, at least 200, at most 272, and never wider than the screen minus
        // 24; e.g. width 800 gives min(272, 776, 400) = 272 and left = 800 - 272 - 30 = 498.
        w = Math.min(272, Math.min(width - 24, Math.max(200, width / 2)));
        left = Math.max(8, width - w - 30);
        boolean compact = height < 280;
        line = compact ? 10 : 11;
        row = compact ? 19 : 22;
        // The fields are built only once so their text, colors and responders survive init running
        // again on resize; rebuild re-adds them each time.
        if (speed == null) {
            speed = field("jmqol.tools.speed", Double.toString(tools.model().speed()));
            radius = field("jmqol.tools.radius", Integer.toString(tools.model().radius()));
            // Every edit is pushed into the model at once; an unparsable value, or one the setter
            // rejects with IllegalArgumentException, only turns the text red and leaves the
            // model's previous value in place.
            speed.setResponder(value -> {
                try {
                    tools.model().speed(Double.parseDouble(value));
                    speed.setTextColor(0xFFE0E0E0);
                } catch (IllegalArgumentException ignored) {
                    speed.setTextColor(0xFFFF7777);
                }
            });
            radius.setResponder(value -> {
                try {
                    tools.model().radius(Integer.parseInt(value));
                    radius.setTextColor(0xFFE0E0E0);
                } catch (IllegalArgumentException ignored) {
                    radius.setTextColor(0xFFFF7777);
                }
            });
            speed.setTooltip(Tooltip.create(
                Component.translatable("jmqol.tools.speed.tooltip")
            ));
            radius.setTooltip(Tooltip.create(
                Component.translatable("jmqol.tools.radius.tooltip")
            ));
        }
        rebuild();
    }

    private EditBox field(String key, String value) {
        EditBox box = new EditBox(minecraft.font, Component.translatable(key));
        box.setMaxLength(12);
        box.setValue(value);
        return box;
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses the game in single-player while the panel is open.
        return true;
    }

    @Override
    public void tick() {
        // Rebuilding on a revision change keeps labels and enabled states in step with edits made
        // on the map or through the controller.
        if (revision != tools.model().revision()) rebuild();
    }

    /**
     * Used both for the panel height and for the y advance past the controls, so it must stay
     * equal to the rows each tab's case in rebuild places.
     */
    private int controlRows() {
        return switch (tab()) {
            case OFF -> 2;
            case CIRCLE, PORTAL -> 1;
            case CHUNK -> 0;
        };
    }

    private void rebuild() {
        // Focus is read before clearWidgets so the field being typed in gets focus back once it is
        // re-added.
        boolean speedFocused = speed.isFocused();
        boolean radiusFocused = radius.isFocused();
        clearWidgets();
        revision = tools.model().revision();
        boolean ruler = tab() == MapMeasurement.Guide.OFF;
        int pointRows = ruler ? 2 : 1;
        h = 30 + row + 14 + line * 4 + 4 + row * controlRows() + 9 +
            line + 4 + row * pointRows + 9 + row;
        // Centers the panel vertically but keeps it at least 8 pixels from the top.
        top = Math.max(8, (height - h) / 2);
        int y = top + 30;
        button(20, left + w - 28, top + 6, "\u00d7", b -> onClose())
            .setTooltip(I18n.get("jmqol.tools.close"));

        MapMeasurement.Guide[] guides = MapMeasurement.Guide.values();
        // Splits w - 20 among the four guide tabs with 4-pixel gaps; w = 272 gives (252 - 12) / 4
        // = 60 per tab.
        int tw = (w - 20 - 4 * (guides.length - 1)) / guides.length;
        for (MapMeasurement.Guide guide : guides) {
            var b = button(tw, left + 10 + guide.ordinal() * (tw + 4), y,
                I18n.get(guide == MapMeasurement.Guide.OFF
                    ? "jmqol.tools.ruler"
                    : "jmqol.tools.guide." +
                        guide.name().toLowerCase(Locale.ROOT)),
                button -> tools.model().guide(guide));
            // The current tab is disabled, which marks it as selected.
            b.setEnabled(tab() != guide);
        }
        y += row;
        hintY = y;
        y += 14;
        valuesY = y;
        y += line * 4 + 4;

        int full = w - 20;
        // Two half-width widgets sit side by side with a 4-pixel gap, so the second starts at left
        // + 14 + half.
        int half = (w - 24) / 2;
        switch (tab()) {
            case OFF -> {
                place(speed, left + 10, y, half);
                addRenderableWidget(speed);
                if (speedFocused) setFocused(speed);
                // Toggles between closed and open outline; it is enabled only from three points
                // on.
                var outline = button(half, left + 14 + half, y,
                    I18n.get(tools.model().closed()
                        ? "jmqol.tools.closed"
                        : "jmqol.tools.open"),
                    b -> tools.model().closed(!tools.model().closed()));
                outline.setEnabled(tools.model().points().size() >= 3);
                outline.setTooltip(I18n.get("jmqol.tools.closed.tooltip"));
                // The label shows the current units and a press flips them.
                button(full, left + 10, y + row, I18n.get(
                    tools.model().units() == MapMeasurement.Units.BLOCKS
                        ? "jmqol.tools.blocks"
                        : "jmqol.tools.metric"), b -> tools.model().units(
                    tools.model().units() == MapMeasurement.Units.BLOCKS
                        ? MapMeasurement.Units.METRIC
                        : MapMeasurement.Units.BLOCKS))
                    .setTooltip(I18n.get("jmqol.tools.units.tooltip"));
            }
            case CIRCLE -> {
                place(radius, left + 10, y, half);
                addRenderableWidget(radius);
                if (radiusFocused) setFocused(radius);
            }
            case PORTAL -> {
                var link = tools.model().portalLink();
                // The portal pin label follows whether the computed link target is the Nether;
                // without a link the button is disabled.
                var pin = button(full, left + 10, y, I18n.get(link != null &&
                        "minecraft:the_nether".equals(link.target()) ?
                        "jmqol.tools.portal.pin_nether" :
                        "jmqol.tools.portal.pin_overworld"),
                    button -> tools.pinPortal());
                pin.setEnabled(link != null);
                pin.setTooltip(I18n.get("jmqol.tools.portal.pin_note"));
            }
            case CHUNK -> {}
        }
        y += row * controlRows() + 4;
        dividerY = y;
        y += 5;
        pointY = y;
        y += line + 4;

        // Three equal buttons with two 4-pixel gaps in w - 20; w = 272 gives 81 each.
        int bw = (w - 28) / 3;
        if (ruler) {
            for (MapMeasurement.Target point : MapMeasurement.Target.values()) {
                var b = button(bw, left + 10 + point.ordinal() * (bw + 4), y,
                    I18n.get("jmqol.tools.target." +
                        point.name().toLowerCase(Locale.ROOT)),
                    button -> {
                        // Changing the target does not touch the model revision, so rebuild is
                        // called directly to refresh enabled states.
                        target = point;
                        rebuild();
                    });
                // A target button is disabled when already chosen or when the model has no point
                // for it yet.
                b.setEnabled(point != target &&
                    tools.model().target(point) != null);
                b.setTooltip(I18n.get(point == MapMeasurement.Target.MIDPOINT
                    ? "jmqol.tools.midpoint_hint"
                    : "jmqol.tools.point_snapshot"));
            }
            y += row;
        }
        boolean available = tools.model().target(active()) != null;
        button(bw, left + 10, y, I18n.get("jmqol.tools.focus"),
            button -> tools.focus(active())).setEnabled(available);
        button(bw, left + 14 + bw, y, I18n.get("jmqol.tools.copy"),
            button -> {
                // The point is read again at click time because the model may have changed since
                // the layout was built.
                MapMeasurement.ExactPoint point =
                    tools.model().target(active());
                if (point != null) minecraft.keyboardHandler.setClipboard(
                    coordinates(point));
            }).setEnabled(available);
        var pin = button(bw, left + 18 + bw * 2, y,
            I18n.get("jmqol.tools.pin"), button -> tools.pin(active()));
        pin.setEnabled(available);
        pin.setTooltip(I18n.get("jmqol.tools.pin_note"));
        y += row + 4;
        footerDividerY = y;
        // The footer row is anchored to the panel bottom, not the running y; in the 257-pixel
        // example the footer divider lands at top+230 and the footer row at top+231.
        int fy = top + h - row - 4;
        button(bw, left + 10, fy, I18n.get("jmqol.tools.undo"),
            b -> tools.undo()).setEnabled(!tools.model().points().isEmpty());
        button(bw, left + 14 + bw, fy, I18n.get("jmqol.tools.clear_pins"),
            b -> tools.clearPins())
            .setTooltip(I18n.get("jmqol.tools.pin_note"));
        button(bw, left + 18 + bw * 2, fy, I18n.get("jmqol.tools.clear"),
            b -> tools.clear());
    }

    /**
     * Gives text fields the same 17-pixel height as the buttons.
     */
    private static void place(EditBox box, int x, int y, int width) {
        box.setX(x);
        box.setY(y);
        box.setWidth(width);
        box.setHeight(17);
    }

    private static String coordinates(MapMeasurement.ExactPoint point) {
        return "X " + MapToolsController.coordinate(point.x()) + " \u00b7 Z " +
            MapToolsController.coordinate(point.z());
    }

    /**
     * Every widget goes through addRenderableWidget, so the clearWidgets call in rebuild removes
     * it again.
     */
    private journeymap.client.ui.component.buttons.Button button(
        int width, int x, int y, String text, Button.OnPress action) {
        var b = new journeymap.client.ui.component.buttons.Button(
            width, 17, text, action);
        b.setX(x);
        b.setY(y);
        addRenderableWidget(b);
        return b;
    }

    /**
     * One decimal below a million, two-digit scientific form from there; Locale.ROOT keeps a dot
     * separator, e.g. 1234567 becomes "1.23e+06".
     */
    private String number(double value) {
        return String.format(Locale.ROOT, value >= 1.0e6 ? "%.2e" : "%.1f",
            value);
    }

    /**
     * Metric lengths of 1000 or more switch to kilometres, e.g. 2500 becomes "2.5 km".
     */
    private String length(double value) {
        boolean metric = tools.model().units() == MapMeasurement.Units.METRIC;
        if (metric && value >= 1_000.0)
            return number(value / 1_000.0) + " km";
        return number(value) + I18n.get(metric ? "jmqol.tools.unit_m" :
            "jmqol.tools.unit_b");
    }

    private String area(double value) {
        // A non-finite area reads as invalid when the outline is closed and as no area otherwise.
        if (!Double.isFinite(value)) return I18n.get(tools.model().closed() ?
            "jmqol.tools.invalid_area" : "jmqol.tools.no_area");
        boolean metric = tools.model().units() == MapMeasurement.Units.METRIC;
        if (metric && value >= 1_000_000.0)
            return number(value / 1_000_000.0) + " km\u00b2";
        return number(value) + I18n.get(metric ? "jmqol.tools.unit_m2" :
            "jmqol.tools.unit_b2");
    }

    /**
     * Rounds up to whole seconds and shows the two largest units; e.g. 3725.2 s becomes 3726 s, 62
     * minutes, 1 hour, giving hours 1 and minutes 2.
     */
    private static String time(double seconds) {
        long total = (long) Math.ceil(seconds);
        long minutes = total / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0) return I18n.get("jmqol.tools.time_days", days, hours % 24);
        if (hours > 0) return I18n.get("jmqol.tools.time_hours", hours,
            minutes % 60);
        return I18n.get("jmqol.tools.time_minutes", minutes, total % 60);
    }

    @Override
    protected void renderPopupScreenBackground(GuiGraphicsExtractor g,
        int mouseX, int mouseY, float partialTick) {
        AddonPanel.background(g, left, top, w, h);
    }

    @Override
    protected void renderPopupScreen(GuiGraphicsExtractor g,
        int mouseX, int mouseY, float partialTick) {
        MapMeasurement model = tools.model();
        text(g, I18n.get("jmqol.tools.title"), top + 10, AddonPanel.TEXT);
        String count = I18n.get("jmqol.tools.points", model.points().size(),
            MapMeasurement.MAX_POINTS);
        // Right-aligned so it ends 36 pixels from the panel's right edge, clear of the close
        // button.
        g.text(minecraft.font, count, left + w - 36 -
            minecraft.font.width(count), top + 10, AddonPanel.MUTED);
        // A controller problem message replaces the mode hint and is drawn in red.
        boolean problem = !tools.problem().isEmpty();
        text(g, problem ? tools.problem() : I18n.get("jmqol.tools.hint." +
            model.guide().name().toLowerCase(Locale.ROOT)), hintY,
            problem ? 0xFFFF7777 : AddonPanel.MUTED);

        // Parallel lists of text and color; rebuild reserves four lines for them, and no case adds
        // more than four.
        List<String> values = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        switch (model.guide()) {
            case OFF -> {
                add(values, colors, I18n.get("jmqol.tools.distance",
                    length(model.length())), AddonPanel.TEXT);
                add(values, colors, I18n.get("jmqol.tools.segment",
                    length(model.lastSegmentLength()), Double.isFinite(model.bearing())
                        ? number(model.bearing()) : "\u2014"), AddonPanel.MUTED);
                add(values, colors, I18n.get("jmqol.tools.area",
                    area(model.area())), AddonPanel.TEXT);
                add(values, colors, I18n.get("jmqol.tools.travel",
                    time(model.seconds()), number(model.speed())), AddonPanel.MUTED);
            }
            case CIRCLE -> {
                add(values, colors, anchor(model), AddonPanel.TEXT);
                add(values, colors, I18n.get("jmqol.tools.radius_help",
                    model.radius(), model.radius() * 2), AddonPanel.MUTED);
            }
            case CHUNK -> add(values, colors, anchor(model), AddonPanel.TEXT);
            case PORTAL -> {
                add(values, colors, anchor(model), AddonPanel.TEXT);
                PortalLink.Link link = model.portalLink();
                // A placed center with no computed link counts as unsupported and is shown in red.
                if (model.center() != null && link == null)
                    add(values, colors, I18n.get(
                        "jmqol.tools.portal.unsupported"), 0xFFFF7777);
                else if (link != null) {
                    boolean nether = "minecraft:the_nether".equals(
                        link.target());
                    add(values, colors, I18n.get(
                        "jmqol.tools.portal.target", I18n.get(nether
                            ? "jmqol.tools.portal.nether"
                            : "jmqol.tools.portal.overworld"), link.x(),
                        link.z()), link.clamped() ? 0xFFFF7777 : AddonPanel.TEXT);
                    add(values, colors, I18n.get(
                        "jmqol.tools.portal.search", link.search(),
                        number((link.maxX() - link.minX()) / 2.0)),
                        AddonPanel.MUTED);
                }
            }
        }
        for (int i = 0; i < values.size(); i++) text(g, values.get(i),
            valuesY + i * line, colors.get(i));
        g.fill(left + 8, dividerY, left + w - 8, dividerY + 1, 0xFF34475E);
        MapMeasurement.ExactPoint point = model.target(active());
        // Without a point the ruler asks for two points, while guides say no point is set.
        text(g, point == null ? I18n.get(model.guide() ==
            MapMeasurement.Guide.OFF ? "jmqol.tools.need_two" :
            "jmqol.tools.no_point") : I18n.get("jmqol.tools.point_label",
            I18n.get("jmqol.tools.target." + active().name().toLowerCase(
                Locale.ROOT)), coordinates(point)), pointY, AddonPanel.TEXT);
        g.fill(left + 8, footerDividerY, left + w - 8, footerDividerY + 1,
            0xFF34475E);
        // Called last so the widgets draw on top of the text and dividers.
        super.renderPopupScreen(g, mouseX, mouseY, partialTick);
    }

    private static String anchor(MapMeasurement model) {
        return model.center() == null
            ? I18n.get("jmqol.tools.no_point")
            : I18n.get("jmqol.tools.anchor", I18n.get(
                "jmqol.tools.center_pos", model.center().x(),
                model.center().z()));
    }

    private static void add(List<String> values, List<Integer> colors,
        String value, int color) {
        values.add(value);
        colors.add(color);
    }

    private void text(GuiGraphicsExtractor g, String value, int y, int color) {
        // Text is cut to the panel's inner width so long translations never run past the edge.
        g.text(minecraft.font, minecraft.font.plainSubstrByWidth(value, w - 20),
            left + 10, y, color);
    }

    private boolean inside(double x, double y) {
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event,
        boolean isDoubleClick) {
        // Clicks outside the panel drop all panel focus and go to the map; pick is true only for a
        // shift right-click and is reset in finally even if the map throws.
        if (!inside(event.x(), event.y()) && backgroundScreen != null) {
            setFocused(null);
            speed.setFocused(false);
            radius.setFocused(false);
            tools.pick(event.button() == 1 && event.hasShiftDown());
            try {
                return backgroundScreen.mouseClicked(event, isDoubleClick);
            } finally {
                tools.pick(false);
            }
        }
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public void mouseMoved(double x, double y) {
        super.mouseMoved(x, y);
        if (!inside(x, y) && backgroundScreen != null)
            backgroundScreen.mouseMoved(x, y);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drags outside the panel go to the map and drags inside go to the panel widgets.
        return !inside(event.x(), event.y()) && backgroundScreen != null
            ? backgroundScreen.mouseDragged(event, dx, dy)
            : super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Release always reaches the map so a drag begun there ends even when released over the
        // panel.
        if (backgroundScreen != null) backgroundScreen.mouseReleased(event);
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal,
                                 double vertical) {
        // Scrolling over the panel is consumed by nothing and returns false; only scrolls outside
        // reach the map.
        return !inside(x, y) && backgroundScreen != null &&
            backgroundScreen.mouseScrolled(x, y, horizontal, vertical);
    }
}
