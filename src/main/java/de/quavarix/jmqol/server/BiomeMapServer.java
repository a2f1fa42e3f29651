/*
 * Serves biome and relief (height) map tiles to connected clients and gates related features by
 * session, protocol version, operator level and the JSON server policy. Requests arrive on the
 * network thread and are handed to the server thread. They are checked, then answered from a
 * 128-entry LRU cache or queued per player. The end-of-tick handler fills queued jobs a few
 * samples at a time inside a nanosecond budget taken from current tick times. Lifecycle events
 * create and tear down the shared state. Any policy, data pack or world-geometry change goes
 * through invalidate, which drops every peer and cache and sends each client a fresh hello.
 */
package de.quavarix.jmqol.server;

import de.quavarix.jmqol.JourneyMapBiomeAddon;
import de.quavarix.jmqol.config.AccessLevel;
import de.quavarix.jmqol.config.BiomeMapRules;
import de.quavarix.jmqol.config.ConfigMigration;
import de.quavarix.jmqol.config.JsonConfigFile;
import de.quavarix.jmqol.config.ServerPolicy;
import de.quavarix.jmqol.fog.ExplorationIndex;
import de.quavarix.jmqol.map.BiomePalette;
import de.quavarix.jmqol.map.HeightTile;
import de.quavarix.jmqol.map.SamplingBudget;
import de.quavarix.jmqol.map.StructurePredictor;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.map.TokenBucket;
import de.quavarix.jmqol.map.WorldgenBiomeSampler;
import de.quavarix.jmqol.network.AccessPayloads;
import de.quavarix.jmqol.network.MapPayloads;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

public final class BiomeMapServer {
    /**
     * Single shared instance; the private constructor prevents others, and the helper servers are
     * built with this instance so they can call back into its permission and level lookups.
     */
    public static final BiomeMapServer INSTANCE = new BiomeMapServer();
    /**
     * Set on SERVER_STARTING and cleared on SERVER_STOPPED; reload, hello, tick and the
     * exploration methods check it before use.
     */
    private MinecraftServer server;
    private final BiomeSearchServer discovery = new BiomeSearchServer(this);
    private final SlimeChunkServer slime = new SlimeChunkServer(this);
    private final MapPingServer pings = new MapPingServer(this);
    private final StructureServer structures = new StructureServer(this);
    private PersistentWorldCache persistentCache;
    private ServerPolicy policy = ServerPolicy.defaults();
    /**
     * False after a failed load; policy then keeps its previous value, but every access check,
     * enable and edit refuse until a successful reload or commit.
     */
    private boolean configValid;
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("jmqol/server.json");
    /**
     * Keyed by player UUID; insertion order gives tick a stable list for its round-robin cursors.
     */
    private final Map<UUID, Peer> peers = new LinkedHashMap<>();
    private final Map<UUID, ExplorationIndex> explored = new HashMap<>();
    /**
     * Last revision written to disk per player, so saveExploration can skip an index that has not
     * changed since.
     */
    private final Map<UUID, Long> savedExploration = new HashMap<>();
    private int autosaveTicks;
    private final Map<UUID, TokenBucket> editLimits = new HashMap<>();
    /**
     * Access-ordered (third constructor argument true), so the iterator's first key is the least
     * recently used tile; tick trims to 128 by removing that key.
     */
    private final LinkedHashMap<TileKey, MapPayloads.Result> cache = new LinkedHashMap<>(128, .75f, true);
    private final LinkedHashMap<TileKey, short[]> heights = new LinkedHashMap<>(128, .75f, true);
    private final Map<ServerLevel, BiomeResolver> resolvers = new HashMap<>();
    /**
     * cursor and heightCursor rotate fairness across peers between ticks; ticks counts busy ticks;
     * measuredTicks counts ticks that took samples; geometrySince is the tick when the pending
     * geometry was first seen.
     */
    private int cursor, heightCursor, ticks, measuredTicks, geometrySince;
    /**
     * Zero means "none yet": geometry is the accepted world-shape hash and pendingGeometry a
     * differing candidate waiting to stay stable.
     */
    private long geometry, pendingGeometry;
    private final WorldgenBiomeSampler.Names biomeNames = new WorldgenBiomeSampler.Names();
    /**
     * Exponential moving average of nanoseconds this class used per tick, fed back into
     * SamplingBudget so its own cost is accounted for.
     */
    private double ownSamplingAverage;
    private final SamplingCache<String> biomeSamples = new SamplingCache<>(65_536);
    private final SamplingCache<Short> heightSamples = new SamplingCache<>(8_192);
    /**
     * Ring buffer of total tick durations for ticks that sampled anything, indexed by
     * measuredTicks modulo 2048.
     */
    private final long[] samplingNanos = new long[2048];

    public int searchJobCount() { return discovery.count(); }
    /**
     * Order is biome hits, biome misses, height hits, height misses.
     */
    public long[] sampleCacheStats() { return new long[] {biomeSamples.hits(), biomeSamples.misses(), heightSamples.hits(), heightSamples.misses()}; }
    /**
     * Returns at most 2048 entries; after wraparound the copy is in ring order, not oldest-first.
     */
    public long[] samplingTimings() { return Arrays.copyOf(samplingNanos, Math.min(measuredTicks, samplingNanos.length)); }

    private BiomeMapServer() {}
    /**
     * Every network receiver wraps its work in server().execute, so peers, caches and queues are
     * only touched from the server thread, the same thread that runs the tick handlers.
     */
    public void register() {
        discovery.register();
        slime.register();
        pings.register();
        structures.register();
        ServerPlayNetworking.registerGlobalReceiver(AccessPayloads.AccessQuery.TYPE,
                (p, c) -> c.server().execute(() -> accessQuery(c.player(), p)));
        ServerLifecycleEvents.SERVER_STARTING.register(s -> {
            // Exploration state from an earlier server in the same process is discarded before
            // reload, which needs server set to read the singleplayer flag.
            server = s; explored.clear(); savedExploration.clear(); autosaveTicks = 0;
            measuredTicks = 0;
            reload();
        });
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            structures.start(s);
            try {
                // On failure persistentCache stays null; tile sampling still works and hello
                // simply omits CacheIdentity.
                persistentCache = PersistentWorldCache.open(s);
            } catch (Exception e) {
                persistentCache = null;
                JourneyMapBiomeAddon.LOGGER.warn(
                        "Persistent biome cache unavailable; live biome sampling remains available", e);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // Exploration is saved while server is still non-null and the index maps still hold
            // entries, because saveExploration returns early otherwise; server is cleared last.
            explored.keySet().forEach(this::saveExploration); explored.clear(); savedExploration.clear(); peers.clear();
            discovery.clear(); slime.clear(); pings.clear(); structures.stop();
            cache.clear(); heights.clear(); resolvers.clear(); biomeNames.clear();
            biomeSamples.clear(); heightSamples.clear(); editLimits.clear();
            persistentCache = null;
            pendingGeometry = geometry = 0; server = null;
        });
        // Only a successful reload reopens the persistent cache and invalidates, so resolvers and
        // sample caches are rebuilt against the reloaded data.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((s, manager, success) -> {
            if (success) {
                try {
                    persistentCache = PersistentWorldCache.open(s);
                } catch (Exception e) {
                    persistentCache = null;
                    JourneyMapBiomeAddon.LOGGER.warn(
                            "Saved biome data disabled after worldgen reload", e);
                }
                invalidate();
            }
        });
        // Both handlers run at the end of every server tick; each ignores ticks from a server
        // other than the current one.
        ServerTickEvents.END_SERVER_TICK.register(this::autosaveExploration);
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        // Cleans up only when no player with that UUID is online or the online one is this
        // connection's player, so a newer connection under the same UUID keeps its state.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> s.execute(() -> {
            ServerPlayer active = s.getPlayerList().getPlayer(h.player.getUUID());
            if (active == null || active == h.player) {
                saveExploration(h.player.getUUID());
                explored.remove(h.player.getUUID()); savedExploration.remove(h.player.getUUID());
                peers.remove(h.player.getUUID());
                editLimits.remove(h.player.getUUID());
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(MapPayloads.Hello.TYPE, (p, c) -> c.server().execute(() -> hello(c.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(MapPayloads.Request.TYPE, (p, c) -> c.server().execute(() -> request(c.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(MapPayloads.HeightRequest.TYPE, (p, c) -> c.server().execute(() -> height(c.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(MapPayloads.PolicyChange.TYPE, (p, c) -> c.server().execute(() -> edit(c.player(), p)));
        // A cancel from a stale session is ignored; otherwise the id is removed from discovery and
        // from both job queues without sending a Failure.
        ServerPlayNetworking.registerGlobalReceiver(MapPayloads.Cancel.TYPE, (p, c) -> c.server().execute(() -> { Peer peer = peers.get(c.player().getUUID()); if (peer != null && peer.session.equals(p.session())) { discovery.cancel(c.player(), p.session(), p.id()); peer.jobs.removeIf(j -> j.request.id() == p.id()); peer.heightJobs.removeIf(j -> j.request.id() == p.id()); } }));
    }
    /**
     * Returns false when no server is running. Defaults are enabled only in singleplayer. A load
     * IOException leaves policy untouched but marks config invalid, and invalidate runs in both
     * cases so clients see the new status.
     */
    public boolean reload() {
        if (server == null) return false;
        try {
            ServerPolicy defaults = ServerPolicy.defaults().enabled(server.isSingleplayer());
            policy = ConfigMigration.load(file, ServerPolicy.class, defaults);
            configValid = true;
        } catch (IOException e) {
            configValid = false;
            JourneyMapBiomeAddon.LOGGER.error("Server config invalid; access disabled and file preserved", e);
        }
        invalidate(); return configValid;
    }
    /**
     * Both mutators refuse while the config is invalid; they do not reload it themselves.
     */
    public void enable(boolean value) throws IOException {
        if (!configValid) throw new IOException("Repair and reload the invalid configuration first.");
        commit(policy.enabled(value));
    }
    public void edit(Map<String, String> changes) throws IOException {
        if (!configValid) throw new IOException("Repair and reload the invalid configuration first.");
        commit(PolicyEditor.apply(policy, changes));
    }
    /**
     * The file is written before the in-memory policy changes, so a failed save throws and leaves
     * policy and configValid as they were.
     */
    private void commit(ServerPolicy next) throws IOException {
        JsonConfigFile.save(file, next);
        policy = next;
        configValid = true;
        invalidate();
    }
    /**
     * Priority is invalid config, then disabled worldgen, then the enabled message showing the
     * full-map access level.
     */
    public Component status() {
        return !configValid ? Component.translatableWithFallback("jmqol.server.status.invalid", "Invalid configuration")
                : !policy.worldgenEnabled() ? Component.translatableWithFallback("jmqol.server.status.disabled", "Biome data disabled on the server (operators only)")
                : Component.translatableWithFallback("jmqol.server.status.enabled", "Biome atlas enabled (%s)", levelName(policy.rules().levels().fullMap()));
    }
    /**
     * The numbers in the fallbacks match what level returns, 0 through 4; the translation key is
     * the lower-cased enum name, for example "jmqol.level.operators".
     */
    public static Component levelName(AccessLevel level) {
        String fallback = switch (level) {
            case EVERYONE -> "everyone (0)";
            case MODERATORS -> "moderators (1)";
            case OPERATORS -> "operators (2)";
            case ADMINS -> "admins (3)";
            case OWNERS -> "owners (4)";
            case OFF -> "off";
        };
        return Component.translatableWithFallback("jmqol.level." + level.name().toLowerCase(Locale.ROOT), fallback);
    }
    public ServerPolicy policy() { return policy; }
    boolean pingsAllowed(ServerPlayer sender) { return configValid && rules(sender).mapPings(); }
    /**
     * Checks the rule already resolved for this player's level; any value other than EVERYONE
     * denies.
     */
    boolean broadcastAllowed(ServerPlayer sender) { return configValid
            && rules(sender).levels().broadcastPings() == AccessLevel.EVERYONE; }
    boolean searchAllowed(ServerPlayer p) { return configValid && rules(p).levels().search() == AccessLevel.EVERYONE; }
    /**
     * Rules are resolved each call from the player's current numeric level and the worldgen
     * switch, so permission changes apply without reconnecting.
     */
    public BiomeMapRules rules(ServerPlayer p) { return policy.rules().forLevel(level(p), policy.worldgenEnabled()); }
    /**
     * The singleplayer owner is always 4; otherwise the highest held permission wins, for example
     * gamemaster without admin gives 2. Needs a running server.
     */
    public int level(ServerPlayer p) { if (server.isSingleplayerOwner(p.nameAndId())) return 4; PermissionSet ps = p.permissions(); if (ps.hasPermission(Permissions.COMMANDS_OWNER)) return 4; if (ps.hasPermission(Permissions.COMMANDS_ADMIN)) return 3; if (ps.hasPermission(Permissions.COMMANDS_GAMEMASTER)) return 2; if (ps.hasPermission(Permissions.COMMANDS_MODERATOR)) return 1; return 0; }
    /**
     * Editor status comes from the op list or singleplayer ownership, not from level, so the two
     * can differ.
     */
    public boolean editor(ServerPlayer p) { return server.getPlayerList().isOp(p.nameAndId()) || server.isSingleplayerOwner(p.nameAndId()); }
    /**
     * Returns the policy-wide maximum; the player does not change the result.
     */
    int searchRadius(ServerPlayer p) { return policy.maxSearchRadiusBlocks(); }
    /**
     * Resends hello only when the cached level or editor flag differ from current values, such as
     * a player opped after joining; hello's own rate limit still applies.
     */
    private void accessQuery(ServerPlayer p, AccessPayloads.AccessQuery q) {
        Peer peer = peers.get(p.getUUID());
        if (peer != null && peer.session.equals(q.session())) {
            if (peer.level != level(p) || peer.editor != editor(p)) {
                hello(p, new MapPayloads.Hello(MapPayloads.VERSION));
            }
        }
    }
    /**
     * Clearing peers discards every queued job and session; each capable player then gets a new
     * peer and session UUID through hello, and requests carrying the old session fail with
     * "SESSION".
     */
    private void invalidate() {
        discovery.clear(); structures.clear(); peers.clear(); cache.clear(); heights.clear(); resolvers.clear();
        biomeNames.clear();
        biomeSamples.clear(); heightSamples.clear();
        pendingGeometry = geometry = 0;
        ownSamplingAverage = 0;
        if (server != null && server.getPlayerList() != null)
            for (ServerPlayer p : server.getPlayerList().getPlayers())
                if (ServerPlayNetworking.canSend(p, MapPayloads.Capabilities.TYPE)) hello(p, new MapPayloads.Hello(MapPayloads.VERSION));
    }
    private boolean allowed(ServerPlayer p) { return AccessRules.allowed(configValid, rules(p)); }
    /**
     * Creates the peer on first contact with the policy's request rate at that moment. Hellos
     * beyond the peer's bucket are dropped silently. Reason precedence: version, then config, then
     * ready, then disabled, else denied; for example version 2 with valid config but worldgen off
     * yields "DISABLED".
     */
    private void hello(ServerPlayer p, MapPayloads.Hello h) {
        if (server == null || !ServerPlayNetworking.canSend(p, MapPayloads.Capabilities.TYPE)) return;
        Peer peer = peers.computeIfAbsent(p.getUUID(), ignored -> new Peer(policy.maxTileRequestsPerSecond()));
        if (!peer.hello.take(System.nanoTime())) return;
        peer.compatible = h.version() == MapPayloads.VERSION; boolean access = peer.compatible && allowed(p);
        String reason = !peer.compatible ? "VERSION" : !configValid ? "CONFIG" : access ? "READY" : !policy.worldgenEnabled() ? "DISABLED" : "DENIED";
        // Denied peers lose their queues so tick stops working for them.
        if (!access) { peer.jobs.clear(); peer.heightJobs.clear(); }
        List<MapPayloads.Dimension> dimensions = new ArrayList<>();
        // At most 256 dimensions are listed, and only those the player's rules allow.
        if (access) for (ServerLevel l : server.getAllLevels()) if (dimensions.size() < 256 && rules(p).dimensionAllowed(l.dimension().identifier().toString())) dimensions.add(new MapPayloads.Dimension(l.dimension().identifier().toString(), l.getMinY(), l.getMaxY()));
        ServerPlayNetworking.send(p, new MapPayloads.Capabilities(peer.session, access, reason, dimensions, editor(p),
                ConfigMigration.encode(policy)));
        // Recorded after sending so accessQuery can later detect a change.
        peer.level = level(p); peer.editor = editor(p);
        if (ServerPlayNetworking.canSend(p, AccessPayloads.AccessInfo.TYPE))
            ServerPlayNetworking.send(p, new AccessPayloads.AccessInfo(peer.session, peer.level));
        // Cache identity is only offered to players with access and only when the persistent cache
        // opened.
        if (access && persistentCache != null
                && ServerPlayNetworking.canSend(p, MapPayloads.CacheIdentity.TYPE))
            ServerPlayNetworking.send(p, new MapPayloads.CacheIdentity(
                    peer.session, persistentCache.world(), persistentCache.fingerprint(server)));
    }
    /**
     * Discovery is checked as a full-map request with radius 0 and no relief requirement; returns
     * null when allowed.
     */
    String discoveryPermission(ServerPlayer p, UUID session, TileKey context) {
        return permitted(p, session, context, MapPayloads.Purpose.FULL_MAP, 0, false);
    }
    /**
     * Returns null on any failed check or when the dimension has no loaded level.
     */
    ServerLevel slimeLevel(ServerPlayer player, UUID session, TileKey key) {
        Peer peer = peers.get(player.getUUID());
        return server != null && peer != null && peer.session.equals(session)
                && peer.compatible && allowed(player) && rules(player).slimeChunks()
                && rules(player).dimensionAllowed(key.dimension()) ? level(key) : null;
    }
    /**
     * Builds a generator snapshot for StructurePredictor only when every session, version, feature
     * and dimension check passes.
     */
    StructurePredictor.Context structureContext(ServerPlayer player, UUID session, TileKey key) {
        Peer peer = peers.get(player.getUUID());
        if (server == null || peer == null || !peer.session.equals(session)
                || !peer.compatible || !allowed(player) || !rules(player).structures()
                || !rules(player).dimensionAllowed(key.dimension())) {
            return null;
        }
        ServerLevel level = level(key);
        if (level == null) return null;
        ServerChunkCache chunks = level.getChunkSource();
        return new StructurePredictor.Context(level.dimension(), level.registryAccess(),
                chunks.getGenerator(), chunks.randomState(), chunks.getGeneratorState(),
                server.getStructureTemplateManager(),
                LevelHeightAccessor.create(level.getMinY(), level.getHeight()));
    }
    ServerLevel discoveryLevel(TileKey key) { return level(key); }
    boolean discoveryWorldPoint(ServerLevel level, int x, int z) { return worldPoint(level, x, z); }
    BiomeResolver discoveryResolver(ServerLevel level) { return resolver(level); }
    WorldgenBiomeSampler.Names biomeNames() { return biomeNames; }
    /**
     * Resolvers are built once per level and kept until invalidate or shutdown clears them.
     */
    private BiomeResolver resolver(ServerLevel l) { return resolvers.computeIfAbsent(l, v -> WorldgenBiomeSampler.resolver(v.getChunkSource().getGenerator().getBiomeSource(), v.getChunkSource().randomState())); }
    /**
     * Returns null when the server has no level for that dimension id.
     */
    private ServerLevel level(TileKey key) { return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(key.dimension()))); }
    private void fail(ServerPlayer p, UUID session, int id, String reason) { ServerPlayNetworking.send(p, new MapPayloads.Failure(session, id, reason)); }
    /**
     * Returns null when allowed, or the first failing reason in a fixed order. The fixed Y is
     * clamped to [minY, maxY-1]; with minY -64, maxY 320 and fixedY 400 it becomes 319, and
     * without customY the key's y must equal it.
     */
    private String permitted(ServerPlayer p, UUID session, TileKey key, MapPayloads.Purpose purpose, int radius, boolean terrain) {
        Peer peer = peers.get(p.getUUID()); if (peer == null || !peer.session.equals(session)) return "SESSION"; if (!peer.compatible) return "VERSION"; if (!allowed(p)) return "DENIED"; BiomeMapRules rules = rules(p); if (!rules.dimensionAllowed(key.dimension())) return "DIMENSION_DENIED";
        ServerLevel level = level(key); if (level == null || level.isOutsideBuildHeight(key.y())) return "DIMENSION_Y"; int y = Math.max(level.getMinY(), Math.min(level.getMaxY() - 1, rules.fixedY())); if (!rules.customY() && key.y() != y) return "Y_DENIED";
        return !ServerFeatureRules.purposeAllowed(rules, purpose, radius) || (terrain && !rules.relief()) ? "FEATURE_DENIED" : null;
    }
    // Fog band samples are only served near chunks the player has already been sent.
    private boolean sampleAllowed(UUID playerId, TileKey key, MapPayloads.Purpose purpose, int radius, int x, int z) {
        // Non-fog purposes always pass; fog samples need a loaded exploration index containing the
        // point within the radius, so a player with no index gets none.
        return purpose != MapPayloads.Purpose.FOG_BAND
                || explored.get(playerId) instanceof ExplorationIndex index
                && index.within(key.dimension(), x, z, radius);
    }
    /**
     * Rejections are checked in order: permission, rate limit, queue full, duplicate queued id. A
     * cache hit is answered at once under the caller's session and id; fog bands never use the
     * cache.
     */
    private void request(ServerPlayer p, MapPayloads.Request r) {
        String denied = permitted(p, r.session(), r.key(), r.purpose(), r.distance(), false);
        if (denied != null) { fail(p, r.session(), r.id(), denied); return; }
        Peer peer = peers.get(p.getUUID());
        // The rate token is taken before the busy and duplicate checks, so those rejections still
        // consume it.
        if (!peer.requests.take(System.nanoTime())) { fail(p, r.session(), r.id(), "RATE_LIMIT"); return; } if (peer.jobs.size() >= policy.maxPendingRequestsPerPlayer()) { fail(p, r.session(), r.id(), "BUSY"); return; } if (peer.jobs.stream().anyMatch(j -> j.request.id() == r.id())) { fail(p, r.session(), r.id(), "DUPLICATE"); return; }
        MapPayloads.Result hit = r.purpose() == MapPayloads.Purpose.FOG_BAND ? null : cache.get(r.key());
        if (hit != null) ServerPlayNetworking.send(p, new MapPayloads.Result(r.session(), r.id(), r.key(), hit.biomes(), hit.colors(), hit.samples()));
        else peer.jobs.add(new Job(r));
    }
    /**
     * At most two height jobs may be queued per player. A repeated id is dropped without a
     * Failure, after its rate token has been spent.
     */
    private void height(ServerPlayer p, MapPayloads.HeightRequest r) {
        String denied = permitted(p, r.session(), r.key(), r.purpose(), r.distance(), true);
        if (denied != null) { fail(p, r.session(), r.id(), denied); return; }
        Peer peer = peers.get(p.getUUID());
        if (!peer.requests.take(System.nanoTime())) { fail(p, r.session(), r.id(), "RATE_LIMIT"); return; }
        if (peer.heightJobs.size() >= 2) { fail(p, r.session(), r.id(), "BUSY"); return; }
        short[] hit = r.purpose() == MapPayloads.Purpose.FOG_BAND ? null : heights.get(r.key());
        if (hit != null) ServerPlayNetworking.send(p, new MapPayloads.Heights(r.session(), r.id(), r.key(), hit));
        else if (peer.heightJobs.stream().noneMatch(j -> j.request.id() == r.id())) peer.heightJobs.add(new HeightJob(r));
    }
    /**
     * Admin failures carry Integer.MIN_VALUE as id. Checks run in order: session and editor, a
     * per-player bucket of 2 created on the first edit, config validity, then apply and save; any
     * exception there becomes "ADMIN_INVALID" with only its text logged.
     */
    private void edit(ServerPlayer p, MapPayloads.PolicyChange u) {
        Peer peer = peers.get(p.getUUID());
        if (peer == null || !peer.session.equals(u.session()) || !editor(p)) {
            fail(p, u.session(), Integer.MIN_VALUE, "ADMIN_DENIED"); return;
        }
        if (!editLimits.computeIfAbsent(p.getUUID(), ignored -> new TokenBucket(2, System.nanoTime()))
                .take(System.nanoTime())) {
            fail(p, u.session(), Integer.MIN_VALUE, "ADMIN_RATE_LIMIT"); return;
        }
        if (!configValid) { fail(p, u.session(), Integer.MIN_VALUE, "ADMIN_CONFIG"); return; }
        try {
            commit(PolicyEditor.apply(policy, u.changes()));
        } catch (Exception e) {
            fail(p, u.session(), Integer.MIN_VALUE, "ADMIN_INVALID");
            JourneyMapBiomeAddon.LOGGER.warn("Server policy edit rejected: {}", e.toString());
        }
    }
    /**
     * The player's index is loaded lazily on the first chunk sent, then marked.
     */
    public void chunkSent(ServerPlayer p, String dimension, int x, int z) { if (server != null) explored.computeIfAbsent(p.getUUID(), this::loadExploration).mark(dimension, x, z); }
    private Path explorationFile(UUID id) { return server.getWorldPath(LevelResource.ROOT).resolve("data/jmqol-exploration/" + id + ".bin"); }
    /**
     * On load failure an empty index is returned with no saved revision recorded, so the next
     * saveExploration call writes that index.
     */
    private ExplorationIndex loadExploration(UUID id) {
        try {
            ExplorationIndex loaded = ExplorationIndex.load(explorationFile(id));
            savedExploration.put(id, loaded.revision()); return loaded;
        } catch (IOException e) {
            JourneyMapBiomeAddon.LOGGER.warn("Server exploration unavailable; denying unobserved band samples", e);
            return new ExplorationIndex();
        }
    }
    /**
     * Runs every 6,000 ticks, five minutes at the default 20 ticks per second, saving only indexes
     * whose revision changed.
     */
    private void autosaveExploration(MinecraftServer s) { if (server == s && ++autosaveTicks >= 6_000) { autosaveTicks = 0; explored.keySet().forEach(this::saveExploration); } }
    private void saveExploration(UUID id) {
        ExplorationIndex index = explored.get(id); if (server == null || index == null) return;
        if (Objects.equals(savedExploration.get(id), index.revision())) return;
        try { index.save(explorationFile(id)); savedExploration.put(id, index.revision()); }
        catch (IOException e) { JourneyMapBiomeAddon.LOGGER.error("Could not save server exploration", e); }
    }
    /**
     * Combines dimension, height range and border bounds of every level in iteration order, using
     * the 31-times-previous pattern of list hash codes.
     */
    private long geometry() {
        long hash = 1;
        for (ServerLevel l : server.getAllLevels()) {
            WorldBorder b = l.getWorldBorder();
            hash = 31 * hash + Objects.hash(l.dimension(), l.getMinY(), l.getMaxY(), b.getMinX(), b.getMaxX(), b.getMinZ(), b.getMaxZ());
        }
        return hash;
    }
    private boolean worldPoint(ServerLevel level, int x, int z) {
        WorldBorder border = level.getWorldBorder();
        // Bounds are half-open: a point must be within plus or minus 30,000,000 and inside the
        // world border.
        return x >= -TileKey.WORLD_LIMIT && x < TileKey.WORLD_LIMIT && z >= -TileKey.WORLD_LIMIT && z < TileKey.WORLD_LIMIT
                && x >= border.getMinX() && x < border.getMaxX()
                && z >= border.getMinZ() && z < border.getMaxZ();
    }
    // A changed world geometry must stay stable for 60 ticks before everything is invalidated.
    private void checkGeometry() {
        long next = geometry();
        // The first check only adopts the hash. While a different hash is seen, tile caches are
        // cleared on every check. Checks run every 20 ticks, so a candidate first seen at tick t
        // is accepted at tick t+60 if it is still the same, giving four matching checks.
        if (geometry != 0 && next != geometry) {
            cache.clear(); heights.clear();
            if (next != pendingGeometry) {
                pendingGeometry = next; geometrySince = ticks;
            } else if (ticks - geometrySince >= 60) {
                invalidate(); geometry = next;
            }
        } else {
            // A geometry that returns to the accepted value drops the pending candidate.
            geometry = next; pendingGeometry = 0;
        }
    }
    /**
     * cursor advances on every probe and persists across calls, so the starting peer rotates;
     * returns null after one full lap finds no queued biome job.
     */
    private UUID nextBiomePeer(List<UUID> ids) { for (int k = 0; k < ids.size(); k++) { UUID id = ids.get(Math.floorMod(cursor++, ids.size())); Peer p = peers.get(id); if (p != null && !p.jobs.isEmpty()) return id; } return null; }
    /**
     * Runs three phases against one deadline: biome tiles up to the relief reserve, then height
     * tiles up to the map deadline, then discovery up to the full deadline.
     */
    private void tick(MinecraftServer s) {
        if (server != s || peers.isEmpty()) return;
        long tickStart = System.nanoTime();
        if (++ticks % 20 == 0) checkGeometry();
        boolean biomeWork = false, reliefPending = false;
        for (Peer peer : peers.values()) { biomeWork |= !peer.jobs.isEmpty(); reliefPending |= !peer.heightJobs.isEmpty(); }
        // Idle ticks decay the average by 0.8, so the budget recovers after load ends.
        if (!biomeWork && !reliefPending && !discovery.pending()) { ownSamplingAverage *= .8; return; }
        List<UUID> order = new ArrayList<>(peers.keySet());
        // The smoothed tick time is in milliseconds and is scaled to nanoseconds so the larger of
        // the two measures drives the budget.
        long allowed = SamplingBudget.nanos(Math.max(s.getAverageTickTimeNanos(), s.getCurrentSmoothedTickTime() * 1E06),
                s.tickRateManager().nanosecondsPerTick(), ownSamplingAverage,
                policy.maxConcurrentJobs());
        long deadline = System.nanoTime() + allowed;
        // Discovery runs after map work within the same per-tick cap; reserve a
        // small window so a busy map cache cannot starve search progress.
        long mapDeadline = deadline - (discovery.pending() ? Math.min(2_000_000L, allowed / 4) : 0L);
        // Example: allowed 8 ms with discovery and relief pending gives a map deadline 2 ms early
        // (min of 2 ms and 8/4) and a relief cut 1 ms before that (min of 1 ms and 8/3), so biomes
        // stop 3 ms early.
        long relief = reliefPending ? mapDeadline - Math.min(1_000_000L, allowed / 3) : mapDeadline;
        int samples = 0;
        // Each iteration serves one peer's head job; the tick stops after maxConcurrentJobs
        // iterations or 8,192 samples in total.
        for (int n = 0; biomeWork && n < policy.maxConcurrentJobs() && samples < 8_192 && System.nanoTime() < relief; n++) {
            UUID id = nextBiomePeer(order); if (id == null) break;
            // An offline player's job stays queued; it is dropped on disconnect or expires later.
            Peer peer = peers.get(id); ServerPlayer p = s.getPlayerList().getPlayer(id); if (p == null) continue;
            Job job = peer.jobs.peek(); MapPayloads.Request r = job.request;
            String denied = permitted(p, r.session(), r.key(), r.purpose(), r.distance(), false);
            // Permission is rechecked every tick, and a job older than 45 seconds fails with
            // "EXPIRED".
            if (denied != null || System.nanoTime() - job.created > 45_000_000_000L) { peer.jobs.remove(); fail(p, r.session(), r.id(), denied == null ? "EXPIRED" : denied); continue; }
            ServerLevel level = level(r.key());
            try {
                BiomeResolver resolver = resolver(level);
                String dimension = r.key().dimension();
                int quartY = r.key().quartY();
                // job.position persists, so one 4,096-sample tile can span several ticks and
                // resume where it stopped.
                while (job.position < TileKey.SAMPLES && samples < 8_192 && System.nanoTime() < relief) {
                    int position = job.position;
                    int x = r.key().sampleX(position), z = r.key().sampleZ(position);
                    // Out-of-border or unexplored fog points become the "jmqol:unavailable"
                    // placeholder. The cache key uses floorDiv by 4, so x = -1 and x = -4 share
                    // quart -1.
                    String biome = worldPoint(level, x, z)
                            && sampleAllowed(id, r.key(), r.purpose(), r.distance(), x, z)
                            ? biomeSamples.sample(dimension, Math.floorDiv(x, 4), quartY, Math.floorDiv(z, 4),
                            () -> WorldgenBiomeSampler.sample(resolver, r.key(), position, biomeNames))
                            : "jmqol:unavailable";
                    // Palette indices follow first-seen order, so the first biome in a tile gets
                    // 0.
                    job.samples[job.position++] = job.index(biome);
                    samples++;
                }
                if (job.position == TileKey.SAMPLES) {
                    peer.jobs.remove(); MapPayloads.Result result = job.result();
                    // Completed tiles are cached before the send check, so a tile finished just as
                    // access is lost still serves others later.
                    if (r.purpose() != MapPayloads.Purpose.FOG_BAND) { cache.put(r.key(), result); while (cache.size() > 128) cache.remove(cache.keySet().iterator().next()); }
                    // Permission is rechecked before delivery; a denied result is dropped
                    // silently.
                    if (permitted(p, r.session(), r.key(), r.purpose(), r.distance(), false) == null) ServerPlayNetworking.send(p, result);
                }
            } catch (Exception generatorFailure) {
                peer.jobs.remove(job);
                fail(p, r.session(), r.id(), "GENERATOR");
                JourneyMapBiomeAddon.LOGGER.warn("Biome source unavailable in {}: {}", r.key().dimension(), generatorFailure.toString());
            }
        }
        // Height work only starts when time remains before the map deadline.
        if (reliefPending && System.nanoTime() < mapDeadline) {
            for (int n = 0; n < order.size(); n++) {
                // heightCursor rotates the start; peers without a height job are skipped, and the
                // loop breaks after working on the first real job, so one tile advances per tick.
                UUID id = order.get(Math.floorMod(heightCursor++, order.size())); Peer peer = peers.get(id); ServerPlayer p = s.getPlayerList().getPlayer(id);
                if (peer == null || p == null) continue; HeightJob job = peer.heightJobs.peek(); if (job == null) continue;
                MapPayloads.HeightRequest r = job.request; String denied = permitted(p, r.session(), r.key(), r.purpose(), r.distance(), true);
                // Height jobs expire after 90 seconds rather than 45.
                if (denied != null || System.nanoTime() - job.created > 90_000_000_000L) { peer.heightJobs.remove(); fail(p, r.session(), r.id(), denied == null ? "EXPIRED" : denied); continue; }
                ServerLevel level = level(r.key());
                try {
                    while (job.position < HeightTile.COUNT && System.nanoTime() < mapDeadline) {
                        // Each height tile has 121 points; points skipped by the border or fog
                        // check keep the -32768 fill.
                        int i = job.position++, x = HeightTile.x(r.key(), i), z = HeightTile.z(r.key(), i);
                        if (worldPoint(level, x, z) && sampleAllowed(id, r.key(), r.purpose(), r.distance(), x, z))
                            job.data[i] = heightSamples.sample(r.key().dimension(), x, 0, z, () -> (short) level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState()));
                        // Counted so that ticks doing only height work are still recorded in
                        // samplingNanos.
                        samples++;
                    }
                    // The cache keeps its own copy of the array, separate from the one sent.
                    if (job.position == HeightTile.COUNT) { peer.heightJobs.remove(); if (r.purpose() != MapPayloads.Purpose.FOG_BAND) { heights.put(r.key(), job.data.clone()); while (heights.size() > 128) heights.remove(heights.keySet().iterator().next()); } if (permitted(p, r.session(), r.key(), r.purpose(), r.distance(), true) == null) ServerPlayNetworking.send(p, new MapPayloads.Heights(r.session(), r.id(), r.key(), job.data)); }
                    break;
                } catch (Exception generatorFailure) {
                    peer.heightJobs.remove(); fail(p, r.session(), r.id(), "RELIEF_UNSUPPORTED");
                    JourneyMapBiomeAddon.LOGGER.warn("Height prediction unavailable in {}: {}", r.key().dimension(), generatorFailure.toString());
                    break;
                }
            }
        }
        // Discovery receives the full deadline, including the window reserved for it above.
        discovery.tick(s, deadline);
        // Weight 0.2 on this tick's total time, discovery included.
        ownSamplingAverage = .8 * ownSamplingAverage + .2 * (System.nanoTime() - tickStart);
        if (samples > 0) samplingNanos[measuredTicks++ % samplingNanos.length] = System.nanoTime() - tickStart;
    }
    /**
     * A fresh random session is made per peer, so invalidate effectively rotates sessions; level
     * is -1 until the first hello records it; hellos use their own bucket of 2.
     */
    private static final class Peer { final UUID session = UUID.randomUUID(); final ArrayDeque<Job> jobs = new ArrayDeque<>(); final ArrayDeque<HeightJob> heightJobs = new ArrayDeque<>(); final TokenBucket requests; final TokenBucket hello = new TokenBucket(2, System.nanoTime()); boolean compatible; int level = -1; boolean editor; Peer(int rate) { requests = new TokenBucket(rate, System.nanoTime()); } }
    /**
     * The palette maps biome id to a short index; result lists ids in index order with a parallel
     * color array, and samples holds those indices.
     */
    private static final class Job { final MapPayloads.Request request; final long created = System.nanoTime(); final short[] samples = new short[TileKey.SAMPLES]; final LinkedHashMap<String, Integer> palette = new LinkedHashMap<>(); int position; Job(MapPayloads.Request r) { request = r; } short index(String biome) { return palette.computeIfAbsent(biome, ignored -> palette.size()).shortValue(); } MapPayloads.Result result() { List<String> ids = new ArrayList<>(palette.keySet()); return new MapPayloads.Result(request.session(), request.id(), request.key(), ids, ids.stream().mapToInt(BiomePalette::color).toArray(), samples); } }
    /**
     * Every point starts at -32768, marking heights that were never sampled.
     */
    private static final class HeightJob { final MapPayloads.HeightRequest request; final long created = System.nanoTime(); final short[] data = new short[HeightTile.COUNT]; int position; HeightJob(MapPayloads.HeightRequest r) { request = r; Arrays.fill(data, HeightTile.UNKNOWN); } }
}
