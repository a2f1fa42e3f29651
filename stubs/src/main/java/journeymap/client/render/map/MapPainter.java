// Stand-in for JourneyMap's map drawing: base map pixels, then addon overlays and waypoints, into a GUI image.
package journeymap.client.render.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.IntBinaryOperator;

import com.mojang.blaze3d.platform.NativeImage;

import journeymap.api.v2.client.display.ImageOverlay;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.model.ShapeProperties;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.client.api.ClientAPI;
import journeymap.client.render.draw.DrawPolygonStep;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public final class MapPainter {
    /** Where nothing is mapped. */
    public static final int UNMAPPED = 0xFF1B1B1F;

    private final GuiGraphicsExtractor graphics;
    private final BufferedImage image;
    private final Rectangle area;
    private final UIState ui;
    private final double centerX;
    private final double centerZ;

    /** A painter of the map view {@code ui} into the {@code area} of the GUI image. */
    public MapPainter(GuiGraphicsExtractor graphics, Rectangle area, UIState ui, double centerX, double centerZ) {
        this.graphics = graphics;
        this.image = graphics.image();
        this.area = area.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        this.ui = ui;
        this.centerX = centerX;
        this.centerZ = centerZ;
    }

    public double screenX(double blockX) {
        return area.x + area.width / 2.0 + (blockX - centerX) * ui.blockSize;
    }

    public double screenY(double blockZ) {
        return area.y + area.height / 2.0 + (blockZ - centerZ) * ui.blockSize;
    }

    private double blockX(double screenX) {
        return centerX + (screenX - area.x - area.width / 2.0) / ui.blockSize;
    }

    private double blockZ(double screenY) {
        return centerZ + (screenY - area.y - area.height / 2.0) / ui.blockSize;
    }

    /** Paints the base map: each pixel the colour the map holds for its block. */
    public void background(IntBinaryOperator pixelAt) {
        for (int y = area.y; y < area.y + area.height; y++) {
            int bz = (int) Math.floor(blockZ(y + 0.5));
            for (int x = area.x; x < area.x + area.width; x++) {
                int argb = pixelAt.applyAsInt((int) Math.floor(blockX(x + 0.5)), bz);
                image.setRGB(x, y, argb >>> 24 == 0 ? UNMAPPED : blend(UNMAPPED, argb, 1f));
            }
        }
    }

    /** Paints every shown overlay of the view's UI and dimension, in display order. */
    public void overlays() {
        for (Overlay overlay : ClientAPI.INSTANCE.overlays()) {
            if (!overlay.shownOn(ui.ui) || overlay.getDimension() != null && !overlay.getDimension().equals(ui.dimension)) {
                continue;
            }
            if (overlay instanceof ImageOverlay imageOverlay) {
                image(imageOverlay);
            } else if (overlay instanceof PolygonOverlay polygon) {
                DrawPolygonStep step = new DrawPolygonStep(polygon);
                step.updatePositions(ui);
                if (step.isOnScreen()) {
                    polygon(polygon);
                }
            }
        }
    }

    private static NativeImage texture(Identifier id) {
        AbstractTexture texture = id == null ? null : Minecraft.getInstance().getTextureManager().getTexture(id);
        return texture instanceof DynamicTexture dynamic ? dynamic.getPixels() : null;
    }

    private void image(ImageOverlay overlay) {
        NativeImage pixels = texture(overlay.getImage().getImageLocation());
        if (pixels == null) {
            return;
        }
        BlockPos nw = overlay.getNorthWestPoint();
        BlockPos se = overlay.getSouthEastPoint();
        double spanX = se.getX() - nw.getX();
        double spanZ = se.getZ() - nw.getZ();
        Rectangle box = new Rectangle((int) Math.floor(screenX(nw.getX())), (int) Math.floor(screenY(nw.getZ())), 0, 0);
        box.add(Math.ceil(screenX(se.getX())), Math.ceil(screenY(se.getZ())));
        box = box.intersection(area);
        for (int y = box.y; y < box.y + box.height; y++) {
            double v = (blockZ(y + 0.5) - nw.getZ()) / spanZ;
            for (int x = box.x; x < box.x + box.width; x++) {
                double u = (blockX(x + 0.5) - nw.getX()) / spanX;
                if (u < 0 || v < 0 || u >= 1 || v >= 1) {
                    continue;
                }
                int argb = pixels.getPixel((int) (u * pixels.getWidth()), (int) (v * pixels.getHeight()));
                image.setRGB(x, y, blend(image.getRGB(x, y), argb, overlay.getImage().getOpacity()));
            }
        }
    }

    private void polygon(PolygonOverlay overlay) {
        ShapeProperties shape = overlay.getShapeProperties();
        List<BlockPos> points = overlay.getOuterArea().getPoints();
        if (points.size() < 2) {
            return;
        }
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < points.size(); i++) {
            double x = screenX(points.get(i).getX());
            double y = screenY(points.get(i).getZ());
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.closePath();
        Rectangle box = path.getBounds().intersection(area);
        NativeImage texture = texture(shape.getImageLocation());
        if (texture != null) {
            for (int y = box.y; y < box.y + box.height; y++) {
                for (int x = box.x; x < box.x + box.width; x++) {
                    if (!path.contains(x + 0.5, y + 0.5)) {
                        continue;
                    }
                    int tx = (int) Math.floor((blockX(x + 0.5) - shape.getTexturePositionX()) / shape.getTextureScaleX());
                    int ty = (int) Math.floor((blockZ(y + 0.5) - shape.getTexturePositionY()) / shape.getTextureScaleY());
                    if (tx >= 0 && ty >= 0 && tx < texture.getWidth() && ty < texture.getHeight()) {
                        image.setRGB(x, y, blend(image.getRGB(x, y), texture.getPixel(tx, ty), shape.getFillOpacity()));
                    }
                }
            }
        }
        Graphics2D g = image.createGraphics();
        g.clip(area);
        if (texture == null && shape.getFillOpacity() > 0) {
            g.setColor(new Color(alpha(shape.getFillColor(), shape.getFillOpacity()), true));
            g.fill(path);
        }
        if (shape.getStrokeWidth() > 0 && shape.getStrokeOpacity() > 0) {
            g.setColor(new Color(alpha(shape.getStrokeColor(), shape.getStrokeOpacity()), true));
            g.setStroke(new BasicStroke(shape.getStrokeWidth()));
            g.draw(path);
        }
        g.dispose();
    }

    /** Marks each waypoint shown on the map in this dimension with a diamond and its name. */
    public void waypoints() {
        String dimension = ui.dimension == null ? "" : ui.dimension.identifier().toString();
        for (Waypoint waypoint : ClientAPI.INSTANCE.waypoints()) {
            if (!waypoint.isShowOnMap() || !dimension.equals(waypoint.getPrimaryDimension())) {
                continue;
            }
            int x = (int) Math.round(screenX(waypoint.getBlockPos().getX() + 0.5));
            int y = (int) Math.round(screenY(waypoint.getBlockPos().getZ() + 0.5));
            if (!area.contains(x, y)) {
                continue;
            }
            int color = 0xFF000000 | waypoint.getColor();
            for (int r = 0; r <= 4; r++) {
                graphics.fill(x - (4 - r), y - r, x + (4 - r) + 1, y - r + 1, color);
                graphics.fill(x - (4 - r), y + r, x + (4 - r) + 1, y + r + 1, color);
            }
            graphics.centeredText(Minecraft.getInstance().font, waypoint.getName(), x, y - 14, color);
        }
    }

    private static int alpha(int rgb, float opacity) {
        return Math.round(Math.max(0f, Math.min(1f, opacity)) * 255) << 24 | rgb & 0xFFFFFF;
    }

    /** Draws {@code argb} over {@code under} at the pixel's alpha times {@code opacity}. */
    static int blend(int under, int argb, float opacity) {
        float a = (argb >>> 24) / 255f * Math.max(0f, Math.min(1f, opacity));
        if (a <= 0f) {
            return under;
        }
        int r = Math.round(((argb >> 16) & 0xFF) * a + ((under >> 16) & 0xFF) * (1 - a));
        int g = Math.round(((argb >> 8) & 0xFF) * a + ((under >> 8) & 0xFF) * (1 - a));
        int b = Math.round((argb & 0xFF) * a + (under & 0xFF) * (1 - a));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
