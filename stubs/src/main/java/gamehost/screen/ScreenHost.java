// Game stand-in: the open screen's input (click, type, focus, enter/escape keys), its report and its painting.
package gamehost.screen;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import gamehost.Game;
import gamehost.client.ClientHost;
import journeymap.api.v2.client.ui.component.LayeredScreen;
import journeymap.client.ui.component.buttons.Button;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenHost {
    private ScreenHost() {
    }

    /** Registers the screen's typed lines; keys that are no key mapping come here from the client's {@code key} line. */
    public static void install(Game game) {
        game.line("click", ScreenHost::click);
        game.line("type", ScreenHost::type);
        game.line("focus", ScreenHost::focus);
        game.line("screen", args -> report());
        ClientHost.otherKeys(ScreenHost::key);
    }

    private static Screen open() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.gui.screen();
    }

    private static Screen require() {
        Screen screen = open();
        if (screen == null) {
            Game.out("[screen] no screen is open");
        }
        return screen;
    }

    /** Paints the open screen onto an image of the window's GUI size. */
    public static void paint(BufferedImage image) {
        paint(new GuiGraphicsExtractor(image));
    }

    /**
     * Paints what the open screen adds on top of what is already drawn: every popup layer from the
     * lowest to the open one (the screen under the lowest popup, such as the map, is left to its
     * painter), or the whole screen when it is no popup. The pointer is parked outside the window.
     */
    public static void paint(GuiGraphicsExtractor graphics) {
        Screen screen = open();
        if (screen == null) {
            return;
        }
        List<LayeredScreen> layers = new ArrayList<>();
        Screen below = screen;
        while (below instanceof LayeredScreen layer) {
            layers.addFirst(layer);
            below = layer.getBackgroundScreen();
        }
        if (layers.isEmpty()) {
            screen.render(graphics, -1, -1, 0f);
            return;
        }
        for (LayeredScreen layer : layers) {
            layer.renderLayer(graphics, -1, -1, 0f);
        }
    }

    /** {@code screen}: prints the open screen, the text it draws and its widgets. */
    private static void report() {
        Screen screen = require();
        if (screen == null) {
            return;
        }
        Game.out("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        GuiGraphicsExtractor scratch = new GuiGraphicsExtractor(new BufferedImage(Gui.WIDTH, Gui.HEIGHT, BufferedImage.TYPE_INT_ARGB));
        if (screen instanceof LayeredScreen layer) {
            layer.renderLayer(scratch, -1, -1, 0f);
        } else {
            screen.render(scratch, -1, -1, 0f);
        }
        for (String text : scratch.texts()) {
            Game.out("[screen] text " + text);
        }
        int box = 0;
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox edit) {
                Game.out(String.format(Locale.ROOT, "[screen] box %d \"%s\" colour #%06X%s", ++box, edit.getValue(),
                        edit.getTextColor() & 0xffffff, edit.isFocused() ? " focused" : ""));
            } else if (child instanceof AbstractWidget widget && widget.visible) {
                Game.out("[screen] button \"" + widget.getMessage().getString() + "\"" + (widget.active ? "" : " off")
                        + tooltip(widget).stream().map(line -> " | " + line).reduce("", String::concat));
            }
        }
        Game.out("[screen] end");
    }

    private static List<String> tooltip(AbstractWidget widget) {
        if (widget instanceof Button button) {
            return button.getTooltipLines();
        }
        return widget.getTooltip() == null ? List.of() : List.of(widget.getTooltip().message().getString().split("\n"));
    }

    /** {@code click <label>}: a left click on the middle of the widget with that text, else that tooltip line. */
    private static void click(String label) {
        Screen screen = require();
        if (screen == null) {
            return;
        }
        Optional<AbstractWidget> found = find(screen, widget -> widget.getMessage().getString().equals(label))
                .or(() -> find(screen, widget -> tooltip(widget).contains(label)))
                .or(() -> find(screen, widget -> widget.getMessage().getString().toLowerCase(Locale.ROOT)
                        .contains(label.toLowerCase(Locale.ROOT))));
        if (found.isEmpty()) {
            Game.out("[screen] no widget: " + label);
            return;
        }
        AbstractWidget widget = found.get();
        if (!widget.active) {
            Game.out("[screen] disabled: " + widget.getMessage().getString());
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
        screen.mouseMoved(event.x(), event.y());
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        Game.out("[screen] clicked " + widget.getMessage().getString());
        changed(screen);
    }

    private static Optional<AbstractWidget> find(Screen screen, Predicate<AbstractWidget> test) {
        return screen.children().stream().filter(child -> child instanceof AbstractWidget widget && widget.visible)
                .map(child -> (AbstractWidget) child).filter(test).findFirst();
    }

    private static List<EditBox> boxes(Screen screen) {
        return screen.children().stream().filter(child -> child instanceof EditBox box && box.visible).map(child -> (EditBox) child).toList();
    }

    /** {@code type <text>}: selects all of the focused text box (else the first one) and types the text over it. */
    private static void type(String text) {
        Screen screen = require();
        if (screen == null) {
            return;
        }
        EditBox box = screen.getFocused() instanceof EditBox focused && screen.children().contains(focused) ? focused
                : boxes(screen).stream().findFirst().orElse(null);
        if (box == null) {
            Game.out("[screen] no text box");
            return;
        }
        screen.setFocused(box);
        screen.keyPressed(new KeyEvent(65, 0, KeyEvent.CONTROL));
        if (text.isEmpty()) {
            screen.keyPressed(new KeyEvent(KeyEvent.BACKSPACE));
        }
        text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
        Game.out("[screen] typed \"" + box.getValue() + "\"");
    }

    /** {@code focus <n>}: focuses the n-th text box of the open screen (from 1). */
    private static void focus(String args) {
        Screen screen = require();
        if (screen == null) {
            return;
        }
        List<EditBox> boxes = boxes(screen);
        int n = Integer.parseInt(args.trim());
        if (n < 1 || n > boxes.size()) {
            Game.out("[screen] no text box " + n + " (" + boxes.size() + " open)");
            return;
        }
        screen.setFocused(boxes.get(n - 1));
        Game.out("[screen] focused box " + n);
    }

    /** A key that is no key mapping, pressed on the open screen: enter, escape, tab or backspace. */
    public static void key(String name) {
        int code = switch (name.toLowerCase(Locale.ROOT)) {
            case "enter" -> KeyEvent.ENTER;
            case "keypad_enter" -> KeyEvent.KEYPAD_ENTER;
            case "escape" -> KeyEvent.ESCAPE;
            case "tab" -> KeyEvent.TAB;
            case "backspace" -> KeyEvent.BACKSPACE;
            default -> -1;
        };
        if (code < 0) {
            Game.out("[host] unknown key: " + name);
            return;
        }
        Screen screen = require();
        if (screen == null) {
            return;
        }
        boolean used = screen.keyPressed(new KeyEvent(code));
        Game.out("[screen] key " + name + (used ? "" : " (ignored)"));
        changed(screen);
    }

    private static void changed(Screen before) {
        Screen now = open();
        if (now != before) {
            Game.out("[screen] now " + (now == null ? "no screen" : now.getClass().getSimpleName()));
        }
    }
}
