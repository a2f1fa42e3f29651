// Game stand-in: JourneyMap's part. Starts the journeymap plugins, maps the chunks the player has loaded,
// runs the map's frames and answers the map's typed lines (map, overlays, screenshot).
package gamehost.map;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import gamehost.Game;
import gamehost.screen.ScreenHost;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.ImageOverlay;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.display.PolygonOverlay;
import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.client.event.RegistryEvent;
import journeymap.api.v2.client.ui.component.LayeredScreen;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.event.ClientEventRegistry;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.client.api.ClientAPI;
import journeymap.client.cartography.ChunkMapper;
import journeymap.client.model.region.RegionImageCache;
import journeymap.client.render.draw.DrawPolygonStep;
import journeymap.client.ui.fullscreen.Fullscreen;
import journeymap.client.ui.fullscreen.PopupMenu;
import journeymap.client.ui.fullscreen.ThemeButton;
import journeymap.client.ui.minimap.MiniMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;

public final class MapHost {
    /** Ticks between writes of changed region images. */
    private static final int FLUSH_TICKS = 100;
    private static final ChunkMapper MAPPER = new ChunkMapper();
    /** What the frames that only run the map's logic draw into. */
    private static final BufferedImage SCRATCH = new BufferedImage(Gui.WIDTH, Gui.HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private static String mappingWorld;
    private static long ticks;
    /** Where the pointer last was on the map (for hover drawing in screenshots). */
    private static int mouseX = -1;
    private static int mouseY = -1;

    private MapHost() {
    }

    /** Registers the map's typed lines (map, overlays, screenshot, ...). */
    public static void install(Game game) {
        game.line("map", MapHost::map);
        game.line("overlays", args -> overlays());
        game.line("screenshot", args -> screenshot(game, args));
    }

    /** Calls each journeymap entrypoint's initialize(IClientAPI), then JourneyMap's registry events. */
    public static void start(Game game) throws ReflectiveOperationException {
        for (IClientPlugin plugin : game.entrypoints("journeymap", IClientPlugin.class)) {
            plugin.initialize(ClientAPI.INSTANCE);
        }
        ClientEventRegistry.OPTIONS_REGISTRY_EVENT.fire(new RegistryEvent.OptionsRegistryEvent());
        MiniMap.registerSlots(ClientEventRegistry.INFO_SLOT_REGISTRY_EVENT.fire(new RegistryEvent.InfoSlotRegistryEvent()));
        game.addTicker(() -> tick(game));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> stopMapping());
    }

    private static void tick(Game game) {
        ticks++;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && mappingWorld == null) {
            mappingWorld = game.integratedServer() ? "sp~world" : "mp~" + game.connect.replace(':', '~');
            String[] parts = mappingWorld.split("~", 2);
            ClientAPI.INSTANCE.setWorldDir(game.gameDir.resolve("journeymap").resolve("data").resolve(parts[0])
                    .resolve(parts[1]).toFile());
            ClientEventRegistry.MAPPING_EVENT.fire(new MappingEvent(MappingEvent.Stage.MAPPING_STARTED, mappingWorld));
        } else if (minecraft.level == null && mappingWorld != null) {
            stopMapping();
        }
        File worldDir = ClientAPI.INSTANCE.worldDir();
        if (minecraft.level != null && minecraft.player != null && worldDir != null) {
            MAPPER.tick(worldDir, minecraft.level, (int) Math.floor(minecraft.player.getX()), (int) Math.floor(minecraft.player.getZ()));
            if (ticks % FLUSH_TICKS == 0) {
                flush();
            }
        }
        ClientAPI.INSTANCE.setUIState(Context.UI.Minimap, MiniMap.state());
        frame();
    }

    /** Ends the mapping of the world that was left: region images written, MAPPING_STOPPED fired. */
    public static void stopMapping() {
        if (mappingWorld == null) {
            return;
        }
        flush();
        ClientEventRegistry.MAPPING_EVENT.fire(new MappingEvent(MappingEvent.Stage.MAPPING_STOPPED, mappingWorld));
        mappingWorld = null;
        ClientAPI.INSTANCE.setWorldDir(null);
        RegionImageCache.INSTANCE.clear();
        Fullscreen.renderer().clear();
        MAPPER.reset();
    }

    private static void flush() {
        try {
            RegionImageCache.INSTANCE.flushToDisk();
        } catch (IOException e) {
            Game.out("[map] region images not saved: " + e);
        }
    }

    /** The fullscreen map the screen is, or sits on (through popup layers), or null. */
    private static Fullscreen host(Screen screen) {
        while (screen instanceof LayeredScreen layered && !(screen instanceof Fullscreen)) {
            screen = layered.getBackgroundScreen();
        }
        return screen instanceof Fullscreen fullscreen ? fullscreen : null;
    }

    /** One frame of the open map's logic (state, events), without painting its pixels. */
    private static void frame() {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (host(screen) == null) {
            ClientAPI.INSTANCE.setUIState(Context.UI.Fullscreen, null);
            return;
        }
        Fullscreen.paintMap = false;
        try {
            screen.render(new GuiGraphicsExtractor(SCRATCH), mouseX, mouseY, 0f);
        } finally {
            Fullscreen.paintMap = true;
        }
    }

    private static void map(String args) {
        Minecraft minecraft = Minecraft.getInstance();
        String[] words = args.isBlank() ? new String[0] : args.trim().split("\\s+");
        if (words.length == 0) {
            if (minecraft.level == null) {
                Game.out("[map] no world");
                return;
            }
            minecraft.gui.setScreen(new Fullscreen());
            Game.out("[map] fullscreen map open");
            frame();
            return;
        }
        Screen top = minecraft.gui.screen();
        Fullscreen map = host(top);
        if (words[0].equals("close")) {
            if (map != null) {
                minecraft.gui.setScreen(null);
            }
            Game.out("[map] closed");
            return;
        }
        if (map == null) {
            Game.out("[map] the fullscreen map is not open");
            return;
        }
        switch (words[0]) {
            case "click" -> {
                int button = words.length > 3 ? switch (words[3]) {
                    case "right" -> 1;
                    case "middle" -> 2;
                    default -> 0;
                } : 0;
                boolean shift = List.of(words).contains("shift");
                click(top, map, Integer.parseInt(words[1]), Integer.parseInt(words[2]), button, shift);
                Game.out("[map] clicked " + words[1] + " " + words[2] + " " + (button == 1 ? "right" : button == 2 ? "middle" : "left") + (shift ? " shift" : ""));
            }
            case "move" -> {
                int x = Integer.parseInt(words[1]);
                int z = Integer.parseInt(words[2]);
                mouseX = (int) Math.floor(map.screenX(x + 0.5));
                mouseY = (int) Math.floor(map.screenY(z + 0.5));
                top.mouseMoved(map.screenX(x + 0.5), map.screenY(z + 0.5));
                Game.out("[map] pointer at " + x + " " + z);
            }
            case "menu" -> menu(top, map, Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    String.join(" ", List.of(words).subList(3, words.length)));
            case "button" -> button(map, String.join(" ", List.of(words).subList(1, words.length)));
            case "zoom" -> {
                // One scroll step at the map's centre: in doubles the pixels per block, out halves them.
                boolean out = words.length > 1 && words[1].equals("out");
                top.mouseScrolled(map.width / 2.0, map.height / 2.0, 0, out ? -1 : 1);
                Game.out("[map] zoomed " + (out ? "out" : "in"));
            }
            default -> Game.out("[map] unknown: map " + args);
        }
        frame();
    }

    private static void click(Screen top, Fullscreen map, int x, int z, int button, boolean shift) {
        double sx = map.screenX(x + 0.5);
        double sy = map.screenY(z + 0.5);
        MouseButtonEvent event = new MouseButtonEvent(sx, sy, button, shift ? KeyEvent.SHIFT : 0);
        top.mouseMoved(sx, sy);
        top.mouseClicked(event, false);
        Screen now = Minecraft.getInstance().gui.screen();
        if (now != null) {
            now.mouseReleased(event);
        }
    }

    private static void menu(Screen top, Fullscreen map, int x, int z, String item) {
        click(top, map, x, z, 1, false);
        PopupMenu popup = map.popupMenu();
        if (popup == null) {
            Game.out("[map] no popup menu opened");
            return;
        }
        List<String> labels = popup.items().stream().map(PopupMenu.Item::label).toList();
        GuiEventListener chosen = null;
        for (GuiEventListener child : map.children()) {
            if (child instanceof journeymap.client.ui.component.buttons.Button button
                    && labels.contains(button.getMessage().getString())
                    && button.getMessage().getString().equalsIgnoreCase(item)) {
                chosen = child;
            }
        }
        if (chosen == null) {
            Game.out("[map] no menu item \"" + item + "\"; items: " + String.join(" | ", labels));
            map.closePopup();
            return;
        }
        Game.out("[map] menu item " + item);
        ((journeymap.client.ui.component.buttons.Button) chosen).onPress();
    }

    private static void button(Fullscreen map, String label) {
        for (ThemeButton button : map.toolbarButtons()) {
            List<String> tooltip = button.getTooltipLines();
            if (button.getMessage().getString().equalsIgnoreCase(label)
                    || !tooltip.isEmpty() && tooltip.getFirst().equalsIgnoreCase(label)) {
                if (!button.isEnabled()) {
                    Game.out("[map] button disabled: " + label);
                    return;
                }
                Game.out("[map] pressed " + button.getMessage().getString());
                button.onPress();
                return;
            }
        }
        Game.out("[map] no toolbar button \"" + label + "\"; buttons: " + String.join(" | ",
                map.toolbarButtons().stream().map(b -> b.getMessage().getString()).toList()));
    }

    /** Lists what the mods show in JourneyMap: overlays (with where they draw) and waypoints. */
    private static void overlays() {
        UIState minimap = MiniMap.state();
        List<Overlay> overlays = ClientAPI.INSTANCE.overlays();
        for (Overlay overlay : overlays) {
            StringBuilder line = new StringBuilder("[overlay] ").append(overlay.getId(), 0, 8)
                    .append(' ').append(overlay.getClass().getSimpleName())
                    .append(" mod=").append(overlay.getModId())
                    .append(" title=\"").append(overlay.getTitle()).append('"')
                    .append(" ui=").append(String.join(",", java.util.Arrays.stream(overlay.getActiveUIs()).map(Enum::name).toList()))
                    .append(" dim=").append(overlay.getDimension() == null ? "-" : overlay.getDimension().identifier())
                    .append(" order=").append(overlay.getDisplayOrder());
            if (overlay instanceof ImageOverlay image) {
                BlockPos nw = image.getNorthWestPoint();
                BlockPos se = image.getSouthEastPoint();
                line.append(String.format(Locale.ROOT, " bounds=%d,%d..%d,%d texture=%s", nw.getX(), nw.getZ(), se.getX(), se.getZ(),
                        image.getImage().getImageLocation()));
            } else if (overlay instanceof PolygonOverlay polygon) {
                List<BlockPos> points = polygon.getOuterArea().getPoints();
                int minX = points.stream().mapToInt(BlockPos::getX).min().orElse(0);
                int maxX = points.stream().mapToInt(BlockPos::getX).max().orElse(0);
                int minZ = points.stream().mapToInt(BlockPos::getZ).min().orElse(0);
                int maxZ = points.stream().mapToInt(BlockPos::getZ).max().orElse(0);
                line.append(String.format(Locale.ROOT, " bounds=%d,%d..%d,%d points=%d", minX, minZ, maxX, maxZ, points.size()));
                if (polygon.getShapeProperties().getImageLocation() != null) {
                    line.append(" texture=").append(polygon.getShapeProperties().getImageLocation());
                }
                if (overlay.shownOn(Context.UI.Minimap) && minimap != null) {
                    DrawPolygonStep step = new DrawPolygonStep(polygon);
                    step.updatePositions(minimap);
                    line.append(step.isOnScreen() ? " minimap=drawn" : " minimap=culled");
                }
            }
            Game.out(line.toString());
        }
        List<Waypoint> waypoints = ClientAPI.INSTANCE.waypoints();
        for (Waypoint waypoint : waypoints) {
            BlockPos pos = waypoint.getBlockPos();
            Game.out(String.format(Locale.ROOT, "[waypoint] \"%s\" at %d %d %d dim=%s color=#%06x map=%s world=%s beacon=%s",
                    waypoint.getName(), pos.getX(), pos.getY(), pos.getZ(), waypoint.getPrimaryDimension(), waypoint.getColor() & 0xFFFFFF,
                    waypoint.isShowOnMap(), waypoint.isShowInWorld(), waypoint.isShowBeacon()));
        }
        Game.out("[overlays] " + overlays.size() + " overlays, " + waypoints.size() + " waypoints");
    }

    /** Paints what is on screen into a PNG: the map (or the world with the minimap) and the open screen on top. */
    private static void screenshot(Game game, String args) throws IOException {
        if (args.isBlank()) {
            Game.out("[map] screenshot needs a file name");
            return;
        }
        Path file = game.gameDir.resolve(args.trim()).toAbsolutePath().normalize();
        BufferedImage image = new BufferedImage(Gui.WIDTH, Gui.HEIGHT, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image);
        Fullscreen map = host(Minecraft.getInstance().gui.screen());
        if (map != null) {
            map.render(graphics, mouseX, mouseY, 0f);
        } else {
            // The world itself is not drawn: a plain sky stands in for it.
            graphics.fill(0, 0, Gui.WIDTH, Gui.HEIGHT, 0xFF78A7FF);
            if (Minecraft.getInstance().gui.screen() == null) {
                MiniMap.render(graphics);
            }
        }
        ScreenHost.paint(graphics);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        ImageIO.write(image, "png", file.toFile());
        Game.out("[map] screenshot " + file + " (" + image.getWidth() + "x" + image.getHeight() + ")");
    }
}
