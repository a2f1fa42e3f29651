// Game stand-in: the server's part (integrated or dedicated). Builds the world from the seed,
// fires the lifecycle events, accepts connections (in memory, or over loopback sockets with
// --server --port), handles the host channels and the mods' payloads, runs commands, and
// answers the typed lines op, team and tp.
package gamehost.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import gamehost.Game;
import gamehost.client.ClientHost;
import gamehost.net.Protocol;
import gamehost.net.Wire;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.scores.PlayerTeam;

public final class ServerHost {
    private static MinecraftServer server;
    private static WorldGen world;
    /** Connections that have not sent JOIN yet. */
    private static final Queue<Wire> incoming = new ConcurrentLinkedQueue<>();
    private static final List<Wire> pending = new ArrayList<>();
    private static final List<ServerGamePacketListenerImpl> connections = new ArrayList<>();
    private static final Map<String, String> teams = new HashMap<>();
    private static ServerSocket socket;
    private static volatile boolean running;

    private ServerHost() {
    }

    public static MinecraftServer server() {
        return server;
    }

    /** Registers the server's typed lines (op, team, tp). */
    public static void install(Game game) {
        game.line("op", args -> {
            String[] a = args.split(" ");
            NameAndId who = new NameAndId(ServerPlayer.offlineId(a[0]), a[0]);
            int level = Integer.parseInt(a[1]);
            onServer(() -> {
                server.getPlayerList().op(who, level);
                ServerPlayer player = server.getPlayerList().getPlayer(who.id());
                if (player != null) {
                    FriendlyByteBuf body = new FriendlyByteBuf();
                    body.writeVarInt(level);
                    player.connection.send(Protocol.PERMISSION, body.toByteArray());
                }
                Game.out("[host] " + a[0] + " has permission level " + level);
            });
        });
        game.line("team", args -> {
            String[] a = args.split(" ");
            onServer(() -> {
                teams.put(a[0], a[1]);
                ServerPlayer player = server.getPlayerList().getPlayerByName(a[0]);
                if (player != null) {
                    player.setTeam(new PlayerTeam(a[1]));
                }
                sendPlayers();
                Game.out("[host] " + a[0] + " is in team " + a[1]);
            });
        });
        game.line("tp", args -> {
            String[] a = args.split(" ");
            Wire wire = Protocol.client;
            if (wire == null) {
                Game.out("[host] no local player to move");
                return;
            }
            FriendlyByteBuf body = new FriendlyByteBuf();
            body.writeDouble(Double.parseDouble(a[0]));
            body.writeDouble(Double.parseDouble(a[1]));
            body.writeDouble(Double.parseDouble(a[2]));
            wire.send(Protocol.MOVE, body.toByteArray());
        });
    }

    private static void onServer(Runnable work) {
        if (server == null) {
            Game.out("[host] no server here");
            return;
        }
        synchronized (server) {
            work.run();
        }
    }

    /** Creates and starts the server (lifecycle events, levels from the seed). */
    public static void start(Game game) throws IOException {
        world = new WorldGen();
        server = new MinecraftServer(game.gameDir.resolve("saves/world"), !game.dedicated, game.name,
                world.registries(), world.resources());
        synchronized (server) {
            server.setCommands(new Commands(game.dedicated ? Commands.CommandSelection.DEDICATED
                    : Commands.CommandSelection.INTEGRATED, new CommandBuildContext(world.registries())));
            server.getCommands().getDispatcher().register(Commands.literal("reload")
                    .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                    .executes(c -> {
                        c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
                        // Unlike a real reload, this stub reloads no data packs. It installs a
                        // fresh set of resources from WorldGen and fires only Fabric's
                        // END_DATA_PACK_RELOAD, always reporting success. Fabric fires
                        // START_DATA_PACK_RELOAD before a reload, and that event never fires here.
                        server.setResourceManager(world.resources());
                        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, server.getResourceManager(), true);
                        return 1;
                    }));
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
            world.addLevels(server, game.seed);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        }
        running = true;
        game.addTicker(ServerHost::tick);
        if (game.dedicated) {
            socket = new ServerSocket(game.port, 50, InetAddress.getLoopbackAddress());
            Thread acceptor = new Thread(() -> {
                try {
                    while (running) {
                        Socket s = socket.accept();
                        s.setTcpNoDelay(true);
                        incoming.add(Wire.over(s));
                    }
                } catch (IOException e) {
                    // the server stopped
                }
            }, "server-acceptor");
            acceptor.setDaemon(true);
            acceptor.start();
            Thread ticker = new Thread(() -> {
                while (running) {
                    tick();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "server-ticks");
            ticker.setDaemon(true);
            ticker.start();
            Game.out("[host] dedicated server listening on port " + game.port);
        }
    }

    /** The client's end of a new in-memory connection to the integrated server. */
    public static Wire connectLocal() {
        Wire[] pair = Wire.pair();
        incoming.add(pair[1]);
        return pair[0];
    }

    /** One server tick: connections, packets, queued tasks, the end-of-tick event. */
    public static void tick() {
        MinecraftServer s = server;
        if (s == null || !running || ClientHost.paused()) {
            return;
        }
        synchronized (s) {
            Wire wire;
            while ((wire = incoming.poll()) != null) {
                pending.add(wire);
            }
            for (Wire w : List.copyOf(pending)) {
                Wire.Packet packet;
                while (pending.contains(w) && (packet = w.poll()) != null) {
                    if (packet.channel().equals(Protocol.JOIN)) {
                        pending.remove(w);
                        join(w, new FriendlyByteBuf(packet.data()).readUtf());
                    }
                }
                if (w.closed()) {
                    pending.remove(w);
                }
            }
            for (ServerGamePacketListenerImpl connection : List.copyOf(connections)) {
                Wire.Packet packet;
                while ((packet = connection.wire().poll()) != null) {
                    handle(connection, packet);
                }
                if (connection.wire().closed()) {
                    disconnect(connection);
                }
            }
            s.runAllTasks();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(s);
            s.runAllTasks();
        }
    }

    private static void join(Wire wire, String name) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(ServerPlayer.offlineId(name), name));
        player.setPos(0.5, level.getChunkSource().getGenerator().getBaseHeight(0, 0,
                net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState()) + 1, 0.5);
        if (teams.containsKey(name)) {
            player.setTeam(new PlayerTeam(teams.get(name)));
        }
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(player, wire);
        connections.add(connection);
        server.getPlayerList().add(player);
        FriendlyByteBuf welcome = new FriendlyByteBuf();
        welcome.writeUUID(player.getUUID());
        welcome.writeUtf(name);
        welcome.writeVarInt(server.getPlayerList().permissionLevel(player.nameAndId()));
        wire.send(Protocol.WELCOME, welcome.toByteArray());
        FriendlyByteBuf channels = new FriendlyByteBuf();
        List<Identifier> receivers = List.copyOf(ServerPlayNetworking.getGlobalReceivers());
        channels.writeVarInt(receivers.size());
        receivers.forEach(id -> channels.writeUtf(id.toString()));
        wire.send(Protocol.REGISTER, channels.toByteArray());
        Game.out("[host] " + name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, server);
        moved(connection);
        sendPlayers();
    }

    private static void handle(ServerGamePacketListenerImpl connection, Wire.Packet packet) {
        ServerPlayer player = connection.player;
        FriendlyByteBuf body = new FriendlyByteBuf(packet.data());
        try {
            switch (packet.channel()) {
                case Protocol.REGISTER -> {
                    int count = body.readVarInt();
                    for (int i = 0; i < count; i++) {
                        connection.clientChannels().add(body.readUtf());
                    }
                }
                case Protocol.COMMAND -> {
                    String command = body.readUtf();
                    server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player,
                            server.getPlayerList().permissionLevel(player.nameAndId()), player.getGameProfile().name(),
                            text -> player.sendSystemMessage(Component.literal(text))), command);
                }
                case Protocol.MOVE -> {
                    player.setPos(body.readDouble(), body.readDouble(), body.readDouble());
                    moved(connection);
                }
                case Protocol.LEAVE -> connection.wire().close();
                default -> {
                    Identifier id = Identifier.tryParse(packet.channel());
                    if (id != null) {
                        ServerPlayNetworking.receive(player, id, packet.data());
                    }
                }
            }
        } catch (RuntimeException e) {
            Game.out("[host] server dropped a malformed packet on " + packet.channel() + ": " + e);
        }
    }

    /** Tells the client where the player is and sends the chunks around it. */
    private static void moved(ServerGamePacketListenerImpl connection) {
        ServerPlayer player = connection.player;
        ServerLevel level = player.level();
        FriendlyByteBuf body = new FriendlyByteBuf();
        body.writeUtf(level.dimension().identifier().toString());
        body.writeInt(level.getMinY());
        body.writeInt(level.getHeight());
        body.writeDouble(level.dimensionType().coordinateScale());
        body.writeDouble(player.getX());
        body.writeDouble(player.getY());
        body.writeDouble(player.getZ());
        body.writeDouble((level.getWorldBorder().getMinX() + level.getWorldBorder().getMaxX()) / 2);
        body.writeDouble((level.getWorldBorder().getMinZ() + level.getWorldBorder().getMaxZ()) / 2);
        body.writeDouble(level.getWorldBorder().getSize());
        connection.send(Protocol.POSITION, body.toByteArray());
        connection.chunkSender().update(connection);
    }

    private static void sendPlayers() {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        FriendlyByteBuf body = new FriendlyByteBuf();
        body.writeVarInt(players.size());
        for (ServerPlayer p : players) {
            body.writeUUID(p.getUUID());
            body.writeUtf(p.getGameProfile().name());
            body.writeUtf(p.getTeam() == null ? "" : p.getTeam().getName());
        }
        byte[] bytes = body.toByteArray();
        players.forEach(p -> p.connection.send(Protocol.PLAYERS, bytes));
    }

    private static void disconnect(ServerGamePacketListenerImpl connection) {
        connections.remove(connection);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, server);
        server.getPlayerList().remove(connection.player);
        Game.out("[host] " + connection.player.getGameProfile().name() + " left the game");
        server.runAllTasks();
        sendPlayers();
    }

    /** A console command on a dedicated server. */
    public static void console(Game game, String command) {
        onServer(() -> server.getCommands().performPrefixedCommand(
                new CommandSourceStack(server, null, 4, "Server", Game::out), command));
    }

    /** Stops the server (saves, SERVER_STOPPED). */
    public static void stop(Game game) {
        if (server == null) {
            return;
        }
        running = false;
        synchronized (server) {
            for (ServerGamePacketListenerImpl connection : List.copyOf(connections)) {
                connection.wire().close();
                disconnect(connection);
            }
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
