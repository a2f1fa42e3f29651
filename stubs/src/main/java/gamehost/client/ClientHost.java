// Game stand-in: the client's part. Creates the Minecraft client, joins the integrated server (in memory) or a
// dedicated one (--connect, over a loopback socket), follows the host's channels, delivers the mods' payloads and
// runs the client tick; typed lines look and key.
package gamehost.client;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import gamehost.Game;
import gamehost.net.Protocol;
import gamehost.net.Wire;
import gamehost.server.ServerHost;
import gamehost.server.WorldGen;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ClientHost {
    private static Minecraft minecraft;
    private static Wire wire;
    private static ClientPacketListener connection;
    private static final Set<Identifier> serverChannels = ConcurrentHashMap.newKeySet();
    private static final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private static UUID playerId;
    private static String playerName;
    private static boolean registered;
    private static boolean joined;
    private static boolean remote;
    private static long lastTick;
    /** The world as the server describes it; published to Minecraft when the join completes. */
    private static ClientLevel level;
    private static LocalPlayer player;
    /** Chunks that arrived before the join completed; their load events follow JOIN. */
    private static final List<ChunkPos> early = new ArrayList<>();
    private static Game.Handler otherKeys;
    /** The game's built-in registries, the same the server builds. */
    private static final RegistryAccess registries = new WorldGen().registries();

    private ClientHost() {
    }

    /** Registers the client's typed lines (look, key). */
    public static void install(Game game) {
        game.line("look", ClientHost::look);
        game.line("key", ClientHost::key);
    }

    /** Lets the open screen take the keys that are no key mapping (escape, enter, ...). */
    public static void otherKeys(Game.Handler handler) {
        otherKeys = handler;
    }

    /** Creates the Minecraft client object, before the client entrypoints run, and loads the mods' language. */
    public static void create(Game game) throws Exception {
        minecraft = new Minecraft();
        Language.inject(new Language(language(game)));
    }

    /** Every mod's assets/<id>/lang/en_us.json, merged. */
    private static Map<String, String> language(Game game) throws Exception {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = ClientHost.class.getClassLoader();
        for (Game.Mod mod : game.mods) {
            Enumeration<URL> files = loader.getResources("assets/" + mod.id() + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    Map<String, String> entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() { }.getType());
                    if (entries != null) {
                        table.putAll(entries);
                    }
                }
            }
        }
        return table;
    }

    /** Connects to the integrated server or to {@code --connect}, and starts ticking the client. */
    public static void join(Game game) throws Exception {
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext(registries));
        ServerData server = null;
        if (game.integratedServer()) {
            wire = ServerHost.connectLocal();
        } else {
            int colon = game.connect.lastIndexOf(':');
            Socket socket = new Socket(game.connect.substring(0, colon), Integer.parseInt(game.connect.substring(colon + 1)));
            socket.setTcpNoDelay(true);
            wire = Wire.over(socket);
            server = new ServerData("Minecraft Server", game.connect);
        }
        Protocol.client = wire;
        connection = new ClientPacketListener();
        minecraft.joined(null, server, game.integratedServer());
        FriendlyByteBuf hello = new FriendlyByteBuf();
        hello.writeUtf(game.name);
        wire.send(Protocol.JOIN, hello.toByteArray());
        FriendlyByteBuf channels = new FriendlyByteBuf();
        List<Identifier> receivers = ClientPlayNetworking.receivers();
        channels.writeVarInt(receivers.size());
        receivers.forEach(id -> channels.writeUtf(id.toString()));
        wire.send(Protocol.REGISTER, channels.toByteArray());
        remote = !game.integratedServer();
        game.addTicker(ClientHost::tick);
        // Like the game's connecting screen: nothing else happens until the server has let the player in.
        for (long end = System.nanoTime() + 30_000_000_000L; !joined && wire != null && System.nanoTime() < end; ) {
            if (remote) {
                tick();
            } else {
                game.tick(1);
            }
        }
    }

    /** One client tick: what arrived, the queued tasks, the open screen and the tick events. */
    private static void tick() {
        if (remote) {
            // A client of a dedicated server keeps the game's pace, 20 ticks a second, so that answers can arrive.
            long wait = lastTick + 50_000_000L - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            }
            lastTick = System.nanoTime();
        }
        Wire.Packet packet;
        while (wire != null && (packet = wire.poll()) != null) {
            try {
                receive(packet);
            } catch (RuntimeException e) {
                Game.out("[host] client packet " + packet.channel() + " failed: " + e);
                e.printStackTrace(System.out);
            }
        }
        if (wire != null && wire.closed()) {
            Game.out("[host] disconnected");
            disconnect();
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
        minecraft.runTick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
    }

    private static void receive(Wire.Packet packet) {
        FriendlyByteBuf in = new FriendlyByteBuf(packet.data());
        switch (packet.channel()) {
            case Protocol.WELCOME -> {
                playerId = in.readUUID();
                playerName = in.readUtf();
            }
            case Protocol.REGISTER -> {
                serverChannels.clear();
                for (int i = in.readVarInt(); i > 0; i--) {
                    serverChannels.add(Identifier.parse(in.readUtf()));
                }
                registered = true;
            }
            case Protocol.POSITION -> position(in);
            case Protocol.CHUNK -> chunk(in);
            case Protocol.PLAYERS -> players(in);
            case Protocol.MESSAGE -> {
                String text = in.readUtf();
                Game.out((in.readBoolean() ? "[action bar] " : "[chat] ") + text);
            }
            case Protocol.PERMISSION -> in.readVarInt();
            default -> payload(packet);
        }
        if (!joined && registered && player != null) {
            joined = true;
            minecraft.level = level;
            minecraft.player = player;
            minecraft.joined(connection, minecraft.getCurrentServer(), minecraft.hasSingleplayerServer());
            PacketSender sender = ClientHost::send;
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, sender, minecraft);
            early.forEach(pos -> ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, new LevelChunk(level, pos)));
            early.clear();
        }
    }

    private static void position(FriendlyByteBuf in) {
        ResourceKey<net.minecraft.world.level.Level> dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(in.readUtf()));
        int minY = in.readInt();
        int height = in.readInt();
        in.readDouble();
        double x = in.readDouble();
        double y = in.readDouble();
        double z = in.readDouble();
        if (level == null || !level.dimension().equals(dimension)) {
            level = new ClientLevel(dimension, minY, height, registries);
            if (player == null) {
                player = new LocalPlayer(level, playerId, playerName);
            } else {
                player.setLevel(level);
            }
            if (joined) {
                minecraft.level = level;
            }
        }
        player.setPos(x, y, z);
    }

    private static void chunk(FriendlyByteBuf in) {
        String dimension = in.readUtf();
        int chunkX = in.readInt();
        int chunkZ = in.readInt();
        if (level == null || !level.dimension().identifier().toString().equals(dimension)) {
            return;
        }
        int[] surface = new int[256];
        for (int i = 0; i < surface.length && in.readableBytes() > 0; i++) {
            surface[i] = in.readVarInt();
        }
        String[] biomes = new String[16];
        for (int i = 0; i < biomes.length; i++) {
            biomes[i] = in.readUtf();
        }
        level.loadChunk(chunkX, chunkZ, surface, biomes);
        if (joined) {
            ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, new LevelChunk(level, new ChunkPos(chunkX, chunkZ)));
        } else {
            early.add(new ChunkPos(chunkX, chunkZ));
        }
    }

    private static void players(FriendlyByteBuf in) {
        List<GameProfile> profiles = new ArrayList<>();
        for (int i = in.readVarInt(); i > 0; i--) {
            GameProfile profile = new GameProfile(in.readUUID(), in.readUtf());
            String team = in.readUtf();
            profiles.add(profile);
            if (player != null && profile.id().equals(player.getUUID())) {
                player.setTeam(team);
            }
        }
        connection.playerList(profiles);
    }

    /** A mod's payload: decoded with its registered codec and handed to its receiver on the client thread. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void payload(Wire.Packet packet) {
        Identifier id = Identifier.parse(packet.channel());
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(id);
        ClientPlayNetworking.PlayPayloadHandler handler = ClientPlayNetworking.receiver(id);
        if (codec == null || handler == null) {
            return;
        }
        CustomPacketPayload payload = codec.decode(new RegistryFriendlyByteBuf(packet.data(), registries));
        handler.receive(payload, new ClientPlayNetworking.Context() {
            public Minecraft client() {
                return minecraft;
            }

            public LocalPlayer player() {
                return minecraft.player;
            }

            public PacketSender responseSender() {
                return ClientHost::send;
            }
        });
    }

    /** Sends a mod's payload to the server as its codec's bytes. */
    public static void send(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.serverboundPlay().codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered serverbound");
        }
        if (wire == null) {
            return;
        }
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(registries);
        codec.encode(out, payload);
        wire.send(id.toString(), out.toByteArray());
    }

    /** Whether the integrated server stands still: a pause screen is open in singleplayer. */
    public static boolean paused() {
        return minecraft != null && minecraft.isPaused();
    }

    /** Whether the server announced a receiver for that channel. */
    public static boolean serverReceives(Identifier id) {
        return serverChannels.contains(id);
    }

    /** A typed chat line starting with '/': client commands first, else the server's. */
    public static void chat(Game game, String text) {
        String command = text.substring(1);
        String root = command.split(" ", 2)[0];
        if (commands.getRoot().getChild(root) != null) {
            try {
                commands.execute(command, new Source());
            } catch (CommandSyntaxException e) {
                Game.out("[chat] " + e.getMessage());
            }
            return;
        }
        FriendlyByteBuf out = new FriendlyByteBuf();
        out.writeUtf(command);
        wire.send(Protocol.COMMAND, out.toByteArray());
    }

    /** Disconnects: DISCONNECT and its queued tasks, then the client stops. */
    public static void leave(Game game) {
        if (wire != null) {
            wire.send(Protocol.LEAVE, new byte[0]);
            disconnect();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
        minecraft.runTasks();
    }

    private static void disconnect() {
        minecraft.joined(null, null, false);
        minecraft.level = null;
        minecraft.player = null;
        if (joined) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, minecraft);
        }
        minecraft.runTasks();
        joined = false;
        wire.close();
        wire = null;
        Protocol.client = null;
    }

    /** {@code look x y z}: the player turns to look at the centre of that block. */
    private static void look(String args) {
        String[] parts = args.trim().split("\\s+");
        double x = Double.parseDouble(parts[0]);
        double y = Double.parseDouble(parts[1]);
        double z = Double.parseDouble(parts[2]);
        minecraft.player.lookAt(new Vec3(x + 0.5, y + 0.5, z + 0.5));
        if (minecraft.player.pick(256, 1f, false) instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            Game.out("[host] looking at block " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        } else {
            Game.out("[host] looking at nothing");
        }
    }

    /** {@code key <name>}: presses a key mapping once; other keys go to the open screen. */
    private static void key(String args) throws Exception {
        String name = args.trim();
        KeyMapping mapping = KeyMapping.get(name);
        if (mapping != null) {
            mapping.click();
        } else if (otherKeys != null) {
            otherKeys.run(name);
        } else {
            Game.out("[host] unknown key: " + name);
        }
    }

    /** The local player running a client command. */
    private static final class Source implements FabricClientCommandSource {
        public void sendFeedback(Component message) {
            Game.out("[chat] " + message.getString());
        }

        public void sendError(Component message) {
            Game.out("[chat] " + message.getString());
        }

        public Minecraft getClient() {
            return minecraft;
        }

        public LocalPlayer getPlayer() {
            return minecraft.player;
        }
    }
}
