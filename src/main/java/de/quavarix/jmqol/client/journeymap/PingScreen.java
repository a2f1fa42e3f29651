/*
 * Popup that picks a ping audience from the choices the ping state allows and hands it to the
 * caller's Action. The constructor preselects the choice remembered in static fields from the last
 * send, or else the first available one in enum order. init() sizes the panel for that choice, and
 * rebuild() recreates all widgets after every click. A choice click goes through init() because
 * PLAYER needs a taller panel, while page and player clicks only rebuild. send() stores the choice
 * and target for the next screen, closes it, then calls the action.
 */
package de.quavarix.jmqol.client.journeymap;

import de.quavarix.jmqol.client.BiomeMapClient;
import de.quavarix.jmqol.map.MapPings;

import java.util.UUID;

import journeymap.api.v2.client.ui.component.LayeredScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Lets the player choose who receives a ping: only themselves, their team, everyone or one
 * player.
 */
public final class PingScreen extends LayeredScreen {

    public enum Choice { SELF, TEAM, ALL, PLAYER }

    public interface Action {
        void send(MapPings.Audience audience, UUID player);
    }

    private static final int PER_PAGE = 8;
    /**
     * Shared by all instances, so the next screen opens on the last sent choice and player.
     */
    private static Choice last = Choice.TEAM;
    private static UUID lastTarget;

    private record Player(UUID id, String name) {}

    private final BiomeMapClient state = BiomeMapClient.INSTANCE;
    private final String heading;
    private final boolean self;
    private final Action action;
    private Choice choice;
    private UUID target;
    private int page;

    private int left;
    private int top;
    private int w;
    private int h;

    public PingScreen(String heading, boolean self, Action action) {
        super(Component.translatable("jmqol.ping.window"));
        this.heading = heading;
        this.self = self;
        this.action = action;
        this.target = lastTarget;
        this.choice = available(last) ? last : first();
    }

    /**
     * SELF depends only on the constructor flag; the other three follow the ping state at call
     * time, so a choice can become unavailable while the screen is open.
     */
    private boolean available(Choice candidate) {
        return switch (candidate) {
            case SELF -> this.self;
            case TEAM -> this.state.pings.usable();
            case ALL, PLAYER -> this.state.pings.broadcastUsable();
        };
    }

    private Choice first() {
        for (Choice candidate : Choice.values()) {
            if (available(candidate)) return candidate;
        }
        // Nothing is available: fall back to a fixed default.
        return this.self ? Choice.SELF : Choice.TEAM;
    }

    protected void init() {
        // The panel is at most 240 wide and keeps 12 pixels on each side; on a 200-wide screen w
        // is 176 and left is 12, and top is never less than 8.
        this.w = Math.min(240, this.width - 24);
        this.h = this.choice == Choice.PLAYER ? 206 : 114;
        this.left = (this.width - this.w) / 2;
        this.top = Math.max(8, (this.height - this.h) / 2);
        rebuild();
    }

    public boolean isPauseScreen() {
        return false;
    }

    private void rebuild() {
        clearWidgets();
        button(20, this.left + this.w - 28, this.top + 6, "\u00d7", b -> onClose())
            .setTooltip(I18n.get("jmqol.tools.close"));

        var options = java.util.Arrays.stream(Choice.values())
            .filter(candidate -> candidate != Choice.SELF || this.self)
            .toList();
        // Buttons share the inner width minus 4-pixel gaps; with w 240 and four options each is
        // (240 - 20 - 12) / 4 = 52 wide.
        int width = (this.w - 20 - 4 * (options.size() - 1)) / options.size();
        for (int i = 0; i < options.size(); i++) {
            Choice candidate = options.get(i);
            var button = button(width, this.left + 10 + i * (width + 4), this.top + 36,
                I18n.get("jmqol.ping.choice." + candidate.name().toLowerCase(java.util.Locale.ROOT)),
                b -> {
                    this.choice = candidate;
                    init();
                });
            // Disabled for the current choice and for unavailable ones, so a click always switches
            // to a different allowed choice.
            button.setEnabled(candidate != this.choice && available(candidate));
            if (!available(candidate)) {
                button.setTooltip(I18n.get("jmqol.ping.choice.denied"));
            }
        }

        if (this.choice == Choice.PLAYER) {
            var players = players();
            // Ceiling division with at least one page; 17 players give 3 pages, and if the list
            // drops to 8 the page is clamped back to 0.
            int pages = Math.max(1, (players.size() + PER_PAGE - 1) / PER_PAGE);
            this.page = Math.min(this.page, pages - 1);
            int half = (this.w - 24) / 2;
            for (int i = 0; i < PER_PAGE && this.page * PER_PAGE + i < players.size(); i++) {
                var player = players.get(this.page * PER_PAGE + i);
                // Two columns of up to four rows, 20 pixels apart, placed below the two hint
                // lines.
                button(half, this.left + 10 + (i % 2) * (half + 4), this.top + 82 + (i / 2) * 20,
                        player.name(), b -> {
                            this.target = player.id();
                            rebuild();
                        })
                    .setEnabled(!player.id().equals(this.target));
            }
            if (pages > 1) {
                button(20, this.left + 10, this.top + 164, "<", b -> {
                        this.page--;
                        rebuild();
                    })
                    .setEnabled(this.page > 0);
                button(20, this.left + this.w - 30, this.top + 164, ">", b -> {
                        this.page++;
                        rebuild();
                    })
                    .setEnabled(this.page < pages - 1);
            }
            // Clears a target who left the list; this runs before the send button is built, so
            // ready() there already sees the cleared target.
            if (players.stream().noneMatch(player -> player.id().equals(this.target))) {
                this.target = null;
            }
        }

        int half = (this.w - 24) / 2;
        button(half, this.left + 10, this.top + this.h - 26,
                I18n.get("jmqol.ping.send"), b -> send())
            .setEnabled(ready());
        button(half, this.left + 14 + half, this.top + this.h - 26,
                I18n.get("jmqol.ping.cancel"), b -> onClose());
    }

    private boolean ready() {
        return available(this.choice) && (this.choice != Choice.PLAYER || this.target != null);
    }

    private void send() {
        // Checked again because the key handler reaches send() regardless of the button's enabled
        // state.
        if (!ready()) return;
        last = this.choice;
        if (this.target != null) lastTarget = this.target;
        // The screen closes before the action runs; SELF is passed as a null audience, and a
        // player id is passed only for PLAYER.
        onClose();
        this.action.send(
            switch (this.choice) {
                case SELF -> null;
                case TEAM -> MapPings.Audience.TEAM;
                case ALL -> MapPings.Audience.ALL;
                case PLAYER -> MapPings.Audience.PLAYER;
            },
            this.choice == Choice.PLAYER ? this.target : null
        );
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // These two key codes send the ping.
        if (input.key() == 257 || input.key() == 335) {
            send();
            return true;
        }
        return super.keyPressed(input);
    }

    /**
     * Every widget is 17 high and registered as renderable, so clearWidgets() in rebuild() removes
     * it again.
     */
    private journeymap.client.ui.component.buttons.Button button(
        int width, int x, int y, String label, Button.OnPress press
    ) {
        var button = new journeymap.client.ui.component.buttons.Button(width, 17, label, press);
        button.setX(x);
        button.setY(y);
        addRenderableWidget(button);
        return button;
    }

    /**
     * Empty without a connection; the local player is left out by UUID and the rest sorted by
     * lower-cased name. Rendering calls this every frame too.
     */
    private java.util.List<Player> players() {
        var connection = this.minecraft.getConnection();
        var player = this.minecraft.player;
        if (connection == null) return java.util.List.of();
        var players = new java.util.ArrayList<Player>();
        for (var info : connection.getOnlinePlayers()) {
            var profile = info.getProfile();
            if (player == null || !profile.id().equals(player.getUUID())) {
                players.add(new Player(profile.id(), profile.name()));
            }
        }
        players.sort(java.util.Comparator.comparing(entry -> entry.name().toLowerCase(java.util.Locale.ROOT)));
        return players;
    }

    protected void renderPopupScreenBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        AddonPanel.background(graphics, this.left, this.top, this.w, this.h);
    }

    @Override
    protected void renderPopupScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        var font = this.minecraft.font;
        // The heading is cut to w - 44 so it ends before the close button at left + w - 28; at
        // most two lines of the wrapped hint are drawn.
        graphics.text(font, font.plainSubstrByWidth(this.heading, this.w - 44),
            this.left + 10, this.top + 10, AddonPanel.TEXT);
        var hint = font.split(Component.translatable(
            "jmqol.ping.choice." + this.choice.name().toLowerCase(java.util.Locale.ROOT) + ".hint"
        ), this.w - 20);
        for (int i = 0; i < Math.min(2, hint.size()); i++) {
            graphics.text(font, hint.get(i), this.left + 10, this.top + 58 + i * 10, AddonPanel.MUTED);
        }
        if (this.choice == Choice.PLAYER && players().isEmpty()) {
            graphics.text(font, I18n.get("jmqol.ping.no_players"),
                this.left + 10, this.top + 86, AddonPanel.MUTED);
        }
        super.renderPopupScreen(graphics, mouseX, mouseY, partialTick);
    }
}
