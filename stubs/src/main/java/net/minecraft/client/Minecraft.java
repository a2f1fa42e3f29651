// Stand-in for Minecraft's client object: the client thread's task queue, level, player, connection, screen, pause.
package net.minecraft.client;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private boolean singleplayer;
    private boolean pause;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** Queues a task for the client thread; the queue is drained on each client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The server joined over the network, or null in singleplayer. */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    public Entity getCameraEntity() {
        return player;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public void setScreen(Screen screen) {
        gui.setScreen(screen);
    }

    public boolean hasSingleplayerServer() {
        return singleplayer;
    }

    /** Whether the integrated server stands still this tick. */
    public boolean isPaused() {
        return pause;
    }

    /** Host side: the joined world and its connection (null values on leaving). */
    public void joined(ClientPacketListener connection, ServerData server, boolean singleplayer) {
        this.connection = connection;
        this.currentServer = server;
        this.singleplayer = singleplayer;
    }

    /** One client tick: the pause decision, queued tasks, then the open screen. */
    public void runTick() {
        Screen screen = gui.screen();
        pause = hasSingleplayerServer() && screen != null && screen.isPauseScreen();
        runTasks();
        screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
    }

    /** Runs every queued task, including those queued meanwhile. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
