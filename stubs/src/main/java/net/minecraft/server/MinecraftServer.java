// Stand-in for Minecraft's MinecraftServer: the levels, players, registries and commands of a
// running world, with a task queue that runs on the server's side (work done while the server
// holds its own lock counts as "on the server thread").
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final boolean singleplayer;
    private final String ownerName;
    private final RegistryAccess registries;
    private CloseableResourceManager resources;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final StructureTemplateManager templates = new StructureTemplateManager();
    private final ServerTickRateManager tickRate = new ServerTickRateManager();
    private Commands commands;

    public MinecraftServer(Path worldDir, boolean singleplayer, String ownerName, RegistryAccess registries,
            CloseableResourceManager resources) {
        this.worldDir = worldDir;
        this.singleplayer = singleplayer;
        this.ownerName = ownerName;
        this.registries = registries;
        this.resources = resources;
    }

    /** The host adds a level while building the world. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public void setCommands(Commands commands) {
        this.commands = commands;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isSingleplayer() {
        return singleplayer;
    }

    public boolean isDedicatedServer() {
        return !singleplayer;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayer && player.name().equals(ownerName);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public CloseableResourceManager getResourceManager() {
        return resources;
    }

    public void setResourceManager(CloseableResourceManager resources) {
        this.resources = resources;
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return templates;
    }

    /** Runs the task now when on the server's side, else queues it for the next tick. */
    public void execute(Runnable task) {
        // Minecraft checks whether the caller is the server's own thread; this stub instead counts
        // holding the server's monitor as being on it.
        if (Thread.holdsLock(this)) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks (the caller holds the server's lock). */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * Fixed at 5 ms in this stub; Minecraft reports an average of measured tick times.
     */
    public long getAverageTickTimeNanos() {
        return 5_000_000L;
    }

    /**
     * Fixed at 5.0 here; Minecraft returns a smoothed value of measured tick times.
     */
    public float getCurrentSmoothedTickTime() {
        return 5.0F;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRate;
    }
}
