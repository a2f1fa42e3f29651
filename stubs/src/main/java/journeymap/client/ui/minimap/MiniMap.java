// Stand-in for JourneyMap's minimap: a square map around the player in the screen's corner, with info slots below.
package journeymap.client.ui.minimap;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import journeymap.api.v2.client.event.InfoSlotDisplayEvent;
import journeymap.api.v2.client.event.RegistryEvent;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.event.MinimapEventRegistry;
import journeymap.client.api.ClientAPI;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.ImageHolder;
import journeymap.client.model.region.RegionCoord;
import journeymap.client.model.region.RegionImageCache;
import journeymap.client.render.map.MapPainter;
import journeymap.client.texture.RegionTexture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class MiniMap {
    /** Side of the minimap in GUI pixels. */
    public static final int SIZE = 192;
    private static final Map<String, RegistryEvent.InfoSlotRegistryEvent.Slot> SLOTS = new LinkedHashMap<>();
    private static double blockSize = 1.0;

    private MiniMap() {
    }

    /** Keeps the info slots mods registered at start. */
    public static void registerSlots(RegistryEvent.InfoSlotRegistryEvent event) {
        SLOTS.putAll(event.slots());
    }

    /** The minimap's state now: centred on the player, active while no screen is open. */
    public static UIState state() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return null;
        }
        double half = SIZE / 2.0 / blockSize;
        double x = player.getX();
        double z = player.getZ();
        return new UIState(Context.UI.Minimap, minecraft.gui.screen() == null, minecraft.level.dimension(),
                Context.MapType.Day, null, BlockPos.containing(x, player.getY(), z),
                new AABB(x - half, -64, z - half, x + half, 320, z + half), blockSize);
    }

    /** Paints the minimap and its info slots into the top-right corner of the GUI. */
    public static void render(GuiGraphicsExtractor graphics) {
        UIState ui = state();
        File worldDir = ClientAPI.INSTANCE.worldDir();
        if (ui == null || worldDir == null) {
            return;
        }
        int left = graphics.guiWidth() - SIZE - 6;
        int top = 6;
        graphics.fill(left - 2, top - 2, left + SIZE + 2, top + SIZE + 2, 0xFF000000);
        MapType type = MapType.fromApiContextMapType(ui.mapType, ui.chunkY, ui.dimension);
        Map<Long, RegionTexture> textures = new java.util.HashMap<>();
        MapPainter painter = new MapPainter(graphics, new Rectangle(left, top, SIZE, SIZE), ui,
                ui.blockBounds.minX + SIZE / 2.0 / blockSize, ui.blockBounds.minZ + SIZE / 2.0 / blockSize);
        painter.background((x, z) -> {
            int rx = Math.floorDiv(x, 512);
            int rz = Math.floorDiv(z, 512);
            RegionTexture texture = textures.computeIfAbsent(((long) rx << 32) | (rz & 0xFFFFFFFFL), key -> {
                ImageHolder holder = RegionImageCache.INSTANCE.getRegionImageSet(new RegionCoord(worldDir, rx, rz, ui.dimension))
                        .getExistingHolder(type);
                return holder == null ? null : holder.getTexture();
            });
            if (texture == null) {
                return 0;
            }
            texture.lockImage();
            try {
                return texture.getNativeImage().getPixel(Math.floorMod(x, 512), Math.floorMod(z, 512));
            } finally {
                texture.unlockImage();
            }
        });
        painter.overlays();
        painter.waypoints();
        int cx = left + SIZE / 2;
        int cy = top + SIZE / 2;
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFFFFFFFF);
        int y = top + SIZE + 4;
        for (String line : infoLines()) {
            graphics.fill(left, y - 1, left + SIZE, y + 10, 0xB0000000);
            graphics.centeredText(Minecraft.getInstance().font, line, cx, y, 0xFFFFFFFF);
            y += 11;
        }
    }

    /** The text of each info slot placed below the minimap this frame. */
    public static List<String> infoLines() {
        InfoSlotDisplayEvent event = MinimapEventRegistry.INFO_SLOT_DISPLAY_EVENT.fire(new InfoSlotDisplayEvent());
        List<String> lines = new ArrayList<>();
        for (InfoSlotDisplayEvent.Placed placed : event.placed()) {
            RegistryEvent.InfoSlotRegistryEvent.Slot slot = SLOTS.get(placed.key());
            Supplier<String> supplier = slot == null ? null : slot.supplier();
            String text = supplier == null ? null : supplier.get();
            if (text != null && !text.isEmpty()) {
                lines.add(text);
            }
        }
        return lines;
    }
}
