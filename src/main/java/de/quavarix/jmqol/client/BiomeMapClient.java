/*
 * Client-side controller for a biome map overlay. It loads preferences from disk and registers
 * connection, chunk, tick and payload handlers, all of which run on the client thread. It owns the
 * per-session authority received from the server and the tile, height and version caches. A
 * handshake (hello, then capabilities, then a cache identity) grants access and opens a persistent
 * tile store keyed by world and policy. Each tick the view's desired tiles are first loaded from
 * that store, then requested from the server within a pending window and a token budget; replies
 * are checked against their request id and the current session. Server setting edits are queued,
 * debounced and sent as one batch.
 */
package de.quavarix.jmqol.client;

import de.quavarix.jmqol.JourneyMapBiomeAddon;
import de.quavarix.jmqol.cache.WorldCacheIdentity;
import de.quavarix.jmqol.client.journeymap.NativeBiomeTheme;
import de.quavarix.jmqol.client.render.ExplorationSource;
import de.quavarix.jmqol.config.BiomeMapRules;
import de.quavarix.jmqol.config.ClientPreferences;
import de.quavarix.jmqol.config.ClientPreferences.FogMode;
import de.quavarix.jmqol.config.ClientPreferences.MapTheme;
import de.quavarix.jmqol.config.ClientPreferences.Palette;
import de.quavarix.jmqol.config.ClientPreferences.RenderStyle;
import de.quavarix.jmqol.config.ClientPreferences.WarFogStyle;
import de.quavarix.jmqol.config.ConfigMigration;
import de.quavarix.jmqol.config.FogCycle;
import de.quavarix.jmqol.config.JsonConfigFile;
import de.quavarix.jmqol.config.ServerPolicy;
import de.quavarix.jmqol.map.BiomeCustomization;
import de.quavarix.jmqol.map.BiomeOverview;
import de.quavarix.jmqol.map.MapPings;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.map.TokenBucket;
import de.quavarix.jmqol.map.VisibleBiomeFinder;
import de.quavarix.jmqol.network.AccessPayloads.AccessInfo;
import de.quavarix.jmqol.network.AccessPayloads.AccessQuery;
import de.quavarix.jmqol.network.MapPayloads;
import de.quavarix.jmqol.network.MapPayloads.CacheIdentity;
import de.quavarix.jmqol.network.MapPayloads.Cancel;
import de.quavarix.jmqol.network.MapPayloads.Capabilities;
import de.quavarix.jmqol.network.MapPayloads.Dimension;
import de.quavarix.jmqol.network.MapPayloads.Failure;
import de.quavarix.jmqol.network.MapPayloads.HeightRequest;
import de.quavarix.jmqol.network.MapPayloads.Heights;
import de.quavarix.jmqol.network.MapPayloads.Hello;
import de.quavarix.jmqol.network.MapPayloads.PolicyChange;
import de.quavarix.jmqol.network.MapPayloads.Purpose;
import de.quavarix.jmqol.network.MapPayloads.Request;
import de.quavarix.jmqol.network.MapPayloads.Result;
import de.quavarix.jmqol.network.OverlayPayloads;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

/** Owns active authority, network cancellation, retry state, LRU cache, and edit debounce. */
public final class BiomeMapClient {
    /**
     * Single shared instance; the constructor is private and View default methods reach it
     * directly.
     */
    public static final BiomeMapClient INSTANCE = new BiomeMapClient();
    /**
     * Map integration, or null when none is attached. Most UI calls fall back to a notice or a
     * neutral value while it is null.
     */
    private View view;
    private Screen mapScreen;
    /**
     * Starts at defaults so that a failed load in register still leaves usable values.
     */
    private ClientPreferences preferences = ClientPreferences.defaults();
    private ServerPolicy serverPolicy = ServerPolicy.defaults();
    /**
     * Permission level reported by the server, or -1 while unknown. -1 makes rules() use the
     * unscoped policy rules.
     */
    private int accessLevel = -1;
    // Set by shareBiome, dropped by navigateBiome and searchBiome and consumed by the next
    // markTarget, so later markers never inherit an old sharing choice.
    private MapPings.Audience shareAudience;
    /**
     * Player the shared marker is addressed to. It is read together with shareAudience, but only
     * shareAudience is cleared after use.
     */
    private java.util.UUID shareTarget;
    /**
     * Counts every tile Request sent; height requests are not counted.
     */
    private long biomeRequestsSent;

    public long biomeRequestsSent() {
        return biomeRequestsSent;
    }

    /**
     * Preferences file under the loader's config directory. It is read once in register and
     * written on every successful savePreferences.
     */
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("jmqol/client.json");
    // Session-scoped biome legend and opt-in search.
    private final BiomeDiscoveryClient discovery = new BiomeDiscoveryClient(this);
    /**
     * The slime, structure and ping helpers get this instance and are cleared, ticked and
     * registered alongside it.
     */
    private final SlimeChunkClient slime = new SlimeChunkClient(this);
    private final StructureClient structures = new StructureClient(this);
    // Pings are sent outside the tile request scheduler.
    public final MapPingClient pings = new MapPingClient(this);
    /**
     * Memoised overview, valid while revision, bounds and desired keys all match the three fields
     * below.
     */
    private BiomeOverview.Snapshot overviewMemo;
    private BiomeOverview.Bounds overviewMemoBounds;
    private List<TileKey> overviewMemoKeys = List.of();
    /**
     * -1 never equals a real revision, which starts at 0 and only grows, so the first overview()
     * call always collects.
     */
    private long overviewMemoRevision = -1L;
    public final ExplorationSource exploration = new ExplorationSource();

    /**
     * Server-issued session id. null means no capabilities received on this connection; incoming
     * packets with another session are ignored.
     */
    private UUID session;
    /**
     * Identity that opened the persistent cache. It is cleared when authority changes, while
     * resetIdentity survives such changes so resetSavedBiomes can still target the last world.
     */
    private CacheIdentity cacheIdentity;
    private CacheIdentity resetIdentity;
    private final PersistentBiomeCache savedBiomes = new PersistentBiomeCache();
    /**
     * Purpose and distance the current volatile data was fetched for; a change in either makes
     * viewport discard the data.
     */
    private Purpose cachedPurpose;
    /**
     * receivedEpoch counts chunk loads. bandEpoch records the count at the last fog-band refresh,
     * and refreshBiomes holds tiles to re-fetch even though they are cached.
     */
    private long receivedEpoch; private long bandEpoch; private final Set<TileKey> refreshBiomes = new HashSet<>();
    private int cachedDistance;
    /**
     * configValid turns false only when loading the file fails, and then blocks every save.
     */
    private boolean allowed, admin, configValid = true;
    private BiomeOverview.Bounds overviewBounds;
    /**
     * reason holds the server's status word shown by status(); problem holds a translation key
     * appended to it.
     */
    private String filterDimension = "", filterBiome = "", reason = "DISCONNECTED", problem = "", hovered = "", hoveredStructure = "";
    private List<Dimension> dimensions = List.of();
    /**
     * Tiles the view currently wants, in view order. Results for other tiles are dropped and their
     * requests cancelled.
     */
    private List<TileKey> desired = List.of();
    /**
     * Purpose and distance sent with each request for the current viewport; purpose null means
     * nothing is requested.
     */
    private Purpose purpose;
    private int distance;
    /**
     * Access-ordered LinkedHashMap, so the iterator's first key is the least recently read or
     * written tile. remember evicts from that end.
     */
    private final LinkedHashMap<TileKey, Result> cache = new LinkedHashMap<>(256, .75f, true);
    /**
     * Height samples per tile; only stored while the tile's biome result is cached.
     */
    private final Map<TileKey, short[]> heights = new HashMap<>();
    /**
     * Per-tile revision stamp, taken from the shared revision counter each time a tile's biome or
     * height data changes.
     */
    private final Map<TileKey, Long> versions = new HashMap<>();
    /**
     * Outstanding requests by id, for biome tiles and for heights.
     */
    private final Map<Integer, Pending> pending = new HashMap<>(), heightPending = new HashMap<>();
    /**
     * nanoTime before which a tile may not be requested again after a failure.
     */
    private final Map<TileKey, Long> retry = new HashMap<>(), heightRetry = new HashMap<>();
    /**
     * Dimensions whose generator or relief the server reported unsupported; they are skipped until
     * the next clearData.
     */
    private final Set<String> failedDimensions = new HashSet<>(), failedHeights = new HashSet<>();
    /**
     * Queued server edits by key, in first-insertion order; re-editing a key replaces its value in
     * place.
     */
    private final LinkedHashMap<String, String> edits = new LinkedHashMap<>();
    /**
     * One counter for tile, height and discovery ids, so ids never collide across those request
     * kinds.
     */
    private int nextId, ticks;
    private TokenBucket requestBudget;
    /**
     * lastEdit is the nanoTime of the newest queued edit. awaitingEdit is the nanoTime the batch
     * was sent, or 0 when no reply is awaited.
     */
    private long cacheBytes, revision, styleRevision, lastEdit, awaitingEdit, settingsEpoch;

    private BiomeMapClient(){}

    /**
     * Loads preferences and wires every event once; it is expected to run a single time at client
     * start.
     */
    public void register() {
        // On a read error the defaults stay in memory, and configValid=false keeps them from being
        // written over the unreadable file.
        try { preferences = ConfigMigration.load(file, ClientPreferences.class, preferences); }
        catch (IOException exception) { configValid = false; problem = "jmqol.notice.invalid_config"; JourneyMapBiomeAddon.LOGGER.error(problem, exception); }
        // The handler hops to the client thread and only acts when the event's listener is still
        // the live connection, so a stale join does not reset a newer session.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> client.execute(() -> { if (client.getConnection() == listener) { reset(); hello(); } }));
        // Resets when no connection is left or the closing one is current; a disconnect of an
        // older connection after a new join is ignored.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> client.execute(() -> { if (client.getConnection() == null || client.getConnection() == listener) reset(); }));
        // Records the loaded chunk's position for exploration and marks fog band data stale.
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> Minecraft.getInstance().execute(() -> {
            // Chunks from a level that is no longer the client's level are skipped.
            if (Minecraft.getInstance().level == level) {
                // Incrementing here makes the next FOG_BAND viewport call schedule every band tile
                // for refresh.
                receivedEpoch++;
                exploration.received(level.dimension().identifier().toString(), chunk.getPos().x(), chunk.getPos().z());
            }
        }));
        discovery.register();
        slime.register();
        structures.register();
        pings.register();
        // Every receiver defers to the client thread, so the handlers never run concurrently with
        // tick or with each other.
        ClientPlayNetworking.registerGlobalReceiver(Capabilities.TYPE, (payload, context) -> context.client().execute(() -> capabilities(payload)));
        ClientPlayNetworking.registerGlobalReceiver(AccessInfo.TYPE, (payload, context) -> context.client().execute(() -> access(payload)));
        ClientPlayNetworking.registerGlobalReceiver(Result.TYPE, (payload, context) -> context.client().execute(() -> result(payload)));
        ClientPlayNetworking.registerGlobalReceiver(Heights.TYPE, (payload, context) -> context.client().execute(() -> height(payload)));
        ClientPlayNetworking.registerGlobalReceiver(Failure.TYPE, (payload, context) -> context.client().execute(() -> failure(payload)));
        ClientPlayNetworking.registerGlobalReceiver(CacheIdentity.TYPE, (payload, context) -> context.client().execute(() -> cacheIdentity(payload)));
        // Gives the persistent cache a chance to finish its work before the client exits.
        ClientLifecycleEvents.CLIENT_STOPPING.register(minecraft -> savedBiomes.shutdown());
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    public ClientPreferences preferences() { return preferences; }
    public ServerPolicy serverPolicy() { return serverPolicy; }
    /**
     * With a known access level, the policy rules are narrowed to that level, taking
     * worldgenEnabled into account.
     */
    public BiomeMapRules rules() { return accessLevel < 0 ? serverPolicy.rules() : serverPolicy.rules().forLevel(accessLevel, serverPolicy.worldgenEnabled()); }
    /**
     * Reports -1 once the session is gone, even if the field still holds an older value.
     */
    public int accessLevel() { return session == null ? -1 : accessLevel; }
    /**
     * Does nothing before a session exists or when the server has no AccessQuery channel.
     */
    public void refreshAccess() { if (session != null && ClientPlayNetworking.canSend(AccessQuery.TYPE)) ClientPlayNetworking.send(new AccessQuery(session)); }
    public BiomeMapRules policyRules() { return serverPolicy.rules(); }
    /**
     * Both a server grant and a live session are needed; reset and a DENIED or SESSION failure
     * clear allowed.
     */
    public boolean available() { return allowed && session != null; }
    public boolean connected() { return session != null; }
    public long settingsEpoch() { return settingsEpoch; }
    /**
     * Also true while an already sent batch waits for the server's answer.
     */
    public boolean serverEditsPending() { return !edits.isEmpty() || awaitingEdit != 0L; }
    public boolean admin() { return session != null && admin; }
    /**
     * The previous view is cleared before being replaced.
     */
    public void setView(View next) { if (view != null) view.clear(); view = next; }
    public void openOptions() { if (view != null) view.options(); else notice("jmqol.notice.require_journeymap"); }
    public boolean hasJourneyMap() { return view != null; }
    public List<Dimension> dimensions() { return dimensions; }
    public int shownOverlays() { return view == null ? 0 : view.shownOverlays(); }
    public boolean minimapOverlays() { return view != null && view.minimapOverlays(); }
    public int minimapPings() { return view == null ? 0 : view.minimapPings(); }
    /** Opens the ping tool at a position, or sends the ping directly without a view. */
    public void openPing(String dimension, int x, int y, int z) {
        // The view can offer its ping tool; without one the ping goes straight to the ping client.
        if (view != null) view.ping(dimension, x, y, z);
        else pings.send(dimension, x, y, z);
    }
    public int worldPings() { return view == null ? 0 : view.worldPings(); }
    public int sidebarButtons() { return view == null ? 0 : view.sidebarButtons(); }
    public boolean minimapOverlaysClipped() { return view != null && view.minimapOverlaysClipped(); }
    /**
     * The same immutable list that viewport stored, not a copy.
     */
    public List<TileKey> viewportTiles() { return desired; }
    /**
     * Counts requests in flight of both kinds.
     */
    public int pendingCount() { return pending.size() + heightPending.size(); }
    public int cachedCount() { return cache.size(); }
    public int heightCount() { return heights.size(); }
    public Purpose purpose() { return purpose; }
    /**
     * The user's fog distance, capped by the server's maximum.
     */
    public int effectiveDistance() { return Math.min(preferences.fogDistance(), rules().maxFogDistance()); }
    /**
     * Requires availability, the server's fullMap rule and the user's own toggle.
     */
    public boolean fullMap() { return available() && rules().fullMap() && preferences.biomeMapEnabled(); }

    public FogMode fogMode() {
        // A war-fog style of OFF turns fog off regardless of the selected mode.
        if (preferences.warFogStyle() == WarFogStyle.OFF) return FogMode.OFF;
        FogMode selected = preferences.fogMode();
        // Band or full fog that the server does not permit, or that cannot be fetched without
        // access, falls back to OPAQUE rather than OFF.
        if ((selected == FogMode.BAND && (!available() || !rules().fogBand()))
                || (selected == FogMode.FULL && (!available() || !rules().fogFull()))) return FogMode.OPAQUE;
        return selected;
    }

    /**
     * Saves the next step of the fog cycle as a visual change that also clears the view.
     */
    public void cycleFog() { savePreferences(FogCycle.next(preferences, fullMap()), true, true); }
    public FogCycle.Step quickFog() { return FogCycle.current(preferences, fullMap()); }

    public Purpose desiredPurpose() {
        // The full map takes precedence over any fog purpose; only fog modes that fetch data yield
        // a purpose.
        if (fullMap()) return Purpose.FULL_MAP;
        if (!available()) return null;
        return switch (fogMode()) {
            case BAND -> Purpose.FOG_BAND;
            case FULL -> Purpose.FOG_FULL;
            default -> null;
        };
    }

    /** Sample Y clamped to the dimension's height range. */
    public int effectiveY(String dimension) {
        // The server's fixed Y applies only while connected with access and custom Y disallowed;
        // otherwise the user's sample Y is used.
        int value = available() && !rules().customY() ? rules().fixedY() : preferences.sampleY();
        // Clamps into the dimension's [minY, maxY-1]. For minY -64, maxY 320 and a requested 400,
        // the result is min(319,400)=319. An unlisted dimension is clamped to -2032..2031.
        return dimensions.stream().filter(d -> d.id().equals(dimension)).findFirst()
                .map(d -> Math.max(d.minY(), Math.min(d.maxY() - 1, value)))
                .orElse(Math.max(-2032, Math.min(2031, value)));
    }

    /**
     * Like effectiveY, the server value wins only while available and custom values are
     * disallowed.
     */
    public float opacity() { return available() && !rules().customOpacity() ? rules().fixedOpacity() : preferences.opacity(); }
    public Palette palette() { return available() && !rules().customPalette() ? rules().palette() : preferences.palette(); }
    /**
     * The last argument tells the resolver whether user colors are permitted.
     */
    public int atlasColor(String biome) { return BiomeCustomization.resolve(biome, palette(), preferences.biomeColors(), available() && rules().customPalette()); }

    public boolean canEditBiomeColor(String dimension, String biome) {
        // Editing requires the custom-palette rule, the overview showing the same dimension, and
        // discovery having seen the biome there.
        BiomeOverview.Snapshot visible = overview();
        return available() && rules().customPalette() && visible.dimension().equals(dimension) && discovery.knows(dimension, biome);
    }

    public boolean setBiomeColor(String dimension, String biome, Integer rgb) {
        if (!canEditBiomeColor(dimension, biome)) { notice("jmqol.colors.denied"); return false; }
        // Copies into a sorted map so the saved color table is ordered and the current preferences
        // stay untouched until the save succeeds.
        TreeMap<String, Integer> colors = new TreeMap<>(preferences.biomeColors());
        if (rgb == null) colors.remove(biome);
        else colors.put(biome, rgb);
        try {
            // A RuntimeException from the update is reported as the color limit notice and nothing
            // is saved.
            ClientPreferences next = ConfigMigration.update(preferences, ClientPreferences.class, "biomeColors", colors);
            return savePreferences(next, true, false);
        } catch (RuntimeException exception) { notice("jmqol.colors.limit"); return false; }
    }

    public boolean resetBiomeColors() {
        if (!available() || !rules().customPalette()) { notice("jmqol.colors.denied"); return false; }
        // Clears all custom colors. Visual, so styleRevision changes, but the view is not cleared.
        return savePreferences(ConfigMigration.update(preferences, ClientPreferences.class, "biomeColors", Map.of()), true, false);
    }

    public boolean resetFavorites() {
        // Favorites are not visual, so styleRevision is left alone.
        return savePreferences(ConfigMigration.update(preferences, ClientPreferences.class, "favoriteBiomes", Set.of()), false, false);
    }

    /** Favorites never change biome colors. */
    public boolean toggleFavorite(String dimension, String biome) {
        // Same visibility and discovery checks as color editing, but the custom-palette rule is
        // not needed.
        BiomeOverview.Snapshot visible = overview();
        if (!available() || !visible.dimension().equals(dimension) || !discovery.knows(dimension, biome)) return false;
        TreeSet<String> favorites = new TreeSet<>(preferences.favoriteBiomes());
        // remove returns false when the biome was not a favorite, so one call toggles it in either
        // direction.
        if (!favorites.remove(biome)) favorites.add(biome);
        try { return savePreferences(ConfigMigration.update(preferences, ClientPreferences.class, "favoriteBiomes", favorites), false, false); }
        catch (RuntimeException exception) { notice("jmqol.favorites.limit"); return false; }
    }

    public MapTheme mapTheme() {
        // The atlas theme is shown as Pixel.
        return preferences.mapTheme() == MapTheme.ATLAS ? MapTheme.PIXEL : preferences.mapTheme();
    }
    /**
     * The native theme path is used only with custom-palette permission.
     */
    public boolean nativeTheme() { return available() && rules().customPalette(); }

    public int biomeColor(String biome, String dimension, int x, int z) {
        // Without custom palette permission the atlas palette is used.
        if (!nativeTheme()) return atlasColor(biome);
        // A user's custom color wins over the theme.
        Integer custom = preferences.biomeColors().get(biome);
        // Stored colors are RGB; the alpha byte is forced to opaque.
        if (custom != null) return 0xff000000 | custom;
        if (mapTheme() != MapTheme.JOURNEYMAP) return NativeBiomeTheme.referenceColor(biome, dimension);
        // The JourneyMap theme may vary the color by position.
        return NativeBiomeTheme.resolve(biome, dimension).at(x, z);
    }
    public RenderStyle renderStyle() {
        // A server-fixed style only chooses between biome edges and flat.
        if (available() && !rules().customStyle()) {
            // Any other fixed style is collapsed to FLAT_CLASSIC.
            return rules().style() == RenderStyle.BIOME_EDGES ? RenderStyle.BIOME_EDGES : RenderStyle.FLAT_CLASSIC;
        }
        return switch (mapTheme()) {
            case JOURNEYMAP, FLAT -> RenderStyle.FLAT_CLASSIC;    // the stable default map
            case SMOOTH -> RenderStyle.SMOOTH_BLEND;
            case OUTLINES -> RenderStyle.CRISP_OUTLINES;
            default -> RenderStyle.BIOME_EDGES;                   // crisp terrain
        };
    }
    /**
     * A server-fixed style also fixes the contour interval at 20.
     */
    public int contourInterval() { return available() && !rules().customStyle() ? 20 : preferences.contourInterval(); }
    public boolean wantsHeights() {
        RenderStyle style = renderStyle();
        // Heights are only fetched for relief-based styles, with the relief rule granted and a
        // purpose set.
        return available() && rules().relief() && purpose != null
                && (style == RenderStyle.RELIEF || style == RenderStyle.CONTOURS || style == RenderStyle.VIBRANT_CONTOUR);
    }
    public long styleRevision() { return styleRevision; }
    /**
     * Tiles never stored report 0.
     */
    public long tileRevision(TileKey key) { return versions.getOrDefault(key, 0L); }
    public Result cached(TileKey key) { return cache.get(key); }
    public short[] heightData(TileKey key) { return heights.get(key); }
    /**
     * null becomes empty, so summary can call isBlank safely.
     */
    public void hoverStructure(String value) { hoveredStructure = value == null ? "" : value; }
    public void hover(String value) { hovered = value; }
    /**
     * Called by the view with its visible area; null means no map area is shown.
     */
    public void overviewBounds(BiomeOverview.Bounds bounds) {
        overviewBounds = bounds;
        // Only an active filter for another dimension becomes stale.
        if (bounds != null && !filterBiome.isEmpty() && !bounds.dimension().equals(filterDimension)) clearFilter();
    }
    public BiomeOverview.Snapshot overview() {
        // Without bounds, access or a purpose, returns an empty snapshot labelled with whatever
        // dimension is known and the user's sample Y.
        if (overviewBounds == null || !available() || purpose == null) {
            return BiomeOverview.Snapshot.empty(overviewBounds == null ? "" : overviewBounds.dimension(), preferences.sampleY());
        }
        // desired is compared by list equality, so a new list with the same keys still hits the
        // memo.
        if (overviewMemo != null && overviewMemoRevision == revision
                && Objects.equals(overviewMemoBounds, overviewBounds)
                && overviewMemoKeys.equals(desired)) return overviewMemo;
        overviewMemoRevision = revision;
        overviewMemoBounds = overviewBounds;
        overviewMemoKeys = desired;
        // Collects from the current cache on each miss; the lookups through cache::get also
        // refresh the tiles' LRU order.
        return overviewMemo = BiomeOverview.collect(overviewBounds, desired, cache::get);
    }

    public boolean slimeAvailable() { return slime.usable(); }
    public boolean slimeShown() { return preferences.slimeChunks() && slime.usable(); }
    /**
     * null, not an empty array, when slime chunks are hidden or unusable.
     */
    public long[] slimeBits(TileKey key) { return slimeShown() ? slime.bits(key) : null; }
    public long slimeRevision() { return slime.revision(); }
    public int slimeCachedCount() { return slime.cachedCount(); }

    public boolean structuresAvailable() { return structures.usable(); }
    public boolean structuresShown() { return preferences.structures() && structures.usable(); }
    /** Structure marks of this tile, or null while structures are not shown or not yet available. */
    public List<OverlayPayloads.StructureMark> structureMarks(TileKey key) {
        // Unlike structureMarksNear, this does not filter hidden structure types.
        return structuresShown() ? structures.marks(key) : null;
    }
    /** Marks of this tile plus those of already cached neighbouring tiles, without hidden
     *  structure types. Returns null while this tile's own marks are unknown. */
    public List<OverlayPayloads.StructureMark> structureMarksNear(TileKey key) {
        List<OverlayPayloads.StructureMark> own = structureMarks(key);
        // A null here also covers structures not being shown.
        if (own == null) return null;
        java.util.Set<String> hidden = preferences.hiddenStructures();
        List<OverlayPayloads.StructureMark> result = new java.util.ArrayList<>();
        // Walks the 3x3 block of tiles around the key in row order; the centre uses the tile's own
        // marks, neighbours only what is already cached.
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            // A neighbour outside the tile space gives a null key and is skipped below.
            TileKey other = dx == 0 && dz == 0 ? null : neighbor(key, dx, dz);
            List<OverlayPayloads.StructureMark> marks = dx == 0 && dz == 0 ? own
                    : other == null ? null : structures.cached(other);
            if (marks == null) continue; // unknown — nothing to paint
            for (OverlayPayloads.StructureMark m : marks) if (!hidden.contains(m.structure())) result.add(m);
        }
        return result;
    }
    /** Fingerprints the cached marks of the tile and its neighbours and the hidden set, so a
     *  neighbour's arrival changes the stamp even when this tile's own marks do not. */
    public long structureStamp(TileKey key) {
        // Rolling 31-based hash over nine slots plus the hidden set. identityHashCode means a
        // neighbour's newly stored list changes the stamp even if its contents are equal.
        long stamp = 1L;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            // For dx=dz=0 this rebuilds the key itself, so the centre tile goes through the same
            // cached lookup.
            TileKey other = neighbor(key, dx, dz);
            List<OverlayPayloads.StructureMark> marks = other == null ? null : structures.cached(other);
            stamp = 31L * stamp + (marks == null ? 0 : System.identityHashCode(marks));
        }
        return 31L * stamp + preferences.hiddenStructures().hashCode();
    }
    private static TileKey neighbor(TileKey key, int dx, int dz) {
        // The TileKey constructor rejects coordinates outside the tile space with
        // IllegalArgumentException, which is turned into null.
        try { return new TileKey(key.dimension(), key.y(), key.lod(), key.x() + dx, key.z() + dz); }
        catch (IllegalArgumentException edge) { return null; /* outside the world's tile space */ }
    }
    /** The shown structure at the given position, or null. */
    public OverlayPayloads.StructureMark structureAt(String dimension, int x, int z) {
        // Hidden structure types are passed down so a hidden mark is never hit.
        return structuresShown() ? structures.at(dimension, x, z, preferences.hiddenStructures()) : null;
    }
    public long structureRevision() { return structures.revision(); }
    public int structureCachedCount() { return structures.cachedCount(); }
    /**
     * Package-private hooks used by BiomeDiscoveryClient; discoveryId draws from the shared id
     * counter.
     */
    UUID discoverySession() { return session; }
    BiomeOverview.Bounds discoveryBounds() { return overviewBounds; }
    int discoveryId() { return ++nextId; }
    /**
     * Legend entries are derived from the memoised overview.
     */
    public List<BiomeOverview.Entry> legendEntries() { return discovery.entries(overview()); }
    public long discoveryVersion() { return discovery.version(); }
    public boolean searchBusy() { return discovery.busy(); }
    public String searchStatus() { return discovery.status(); }
    public boolean canSearch(String id) { return discovery.canSearch(id); }
    /** Navigates to a biome already known to discovery. */
    public void navigateBiome(String id, boolean pin) { shareAudience = null; discovery.navigate(id, pin); }
    /** Navigates a chosen reached biome and records who sees the resulting marker. */
    public void shareBiome(String id, MapPings.Audience audience, java.util.UUID target) {
        // The choice is stored before navigating, so the markTarget that navigation leads to sends
        // it as a ping.
        shareAudience = audience;
        shareTarget = target;
        discovery.navigate(id, true);
    }
    /** Starts a search for the biome. */
    public void searchBiome(String id, boolean pin) { shareAudience = null; discovery.startSearch(id, pin); }
    public void cancelBiomeSearch() { discovery.cancel(); }
    /** Target learned by discovery for this biome. */
    public VisibleBiomeFinder.Target knownTarget(String id) { return discovery.target(id); }

    /** Finds the nearest already received sample of the biome; requests nothing. */
    public VisibleBiomeFinder.Target visibleTarget(String biome) {
        // Searches only the desired tiles already in the cache, inside the current bounds.
        return available() && purpose != null ? VisibleBiomeFinder.nearest(biome, overviewBounds, desired, cache::get) : null;
    }

    /** Valid when the target lies in the received viewport or is known to discovery. */
    public boolean targetValid(VisibleBiomeFinder.Target target) {
        // A target passes if it is still in the received viewport, or failing that, if discovery
        // still vouches for it.
        return available() && (VisibleBiomeFinder.valid(target, overviewBounds, desired, cache::get)
                || discovery.valid(target));
    }

    public boolean centerTarget(VisibleBiomeFinder.Target target) {
        // A stale target or a missing view leaves a notice and does nothing.
        if (view == null || !targetValid(target)) { notice("jmqol.finder.stale"); return false; }
        return view.center(target);
    }

    public boolean markTarget(VisibleBiomeFinder.Target target) {
        if (view == null || !targetValid(target)) { notice("jmqol.finder.stale"); return false; }
        // A pending share choice sends the marker as a ping; otherwise it is marked locally.
        MapPings.Audience audience = shareAudience;
        // Cleared before sending so that a failed send does not leave the choice for a later
        // marker.
        shareAudience = null;
        // Uses the target's tile Y as the ping height.
        if (audience != null) return pings.send(target.key().dimension(), target.x(), target.key().y(), target.z(), audience, shareTarget);
        boolean marked = view.mark(target);
        notice(marked ? "jmqol.finder.marked" : "jmqol.finder.mark_failed");
        return marked;
    }

    public void openTools() { if (view != null) view.tools(); else notice("jmqol.notice.require_journeymap"); }
    public void openLegend() { if (view != null) view.legend(); }

    public String filterBiome() { return filterBiome; }
    public String filterDimension() { return filterDimension; }

    /**
     * Rejects filters for another dimension than the shown one, ids starting with jmqol: and
     * biomes discovery has not seen; the call then changes nothing.
     */
    public void filter(String dimension, String biome) {
        if (!available() || purpose == null || overviewBounds == null
                || !overviewBounds.dimension().equals(dimension) || biome == null || biome.startsWith("jmqol:")
                || !discovery.knows(dimension, biome)) return;
        // An existing target is dropped before the filter changes what is drawn.
        if (view != null) view.clearTarget();
        // Bumping styleRevision and clearing the view forces tiles to be redrawn with the filter.
        filterDimension = dimension; filterBiome = biome; styleRevision++;
        if (view != null) view.clear();
    }

    public void clearFilter() {
        // Search cancel and target clear happen even when no filter is active.
        discovery.cancel(); if (view != null) view.clearTarget();
        // Returns early so that clearing an absent filter does not force a redraw.
        if (filterBiome.isEmpty()) return;
        filterBiome = ""; filterDimension = ""; styleRevision++; if (view != null) view.clear();
    }

    public String summary() {
        String base = baseSummary();
        // The hovered structure is appended after the base text with a middle dot, or stands alone
        // when the base is empty.
        if (!hoveredStructure.isBlank() && preferences.infoSlot()) {
            String structure = I18n.get("jmqol.summary.structure", hoveredStructure);
            return base.isEmpty() ? structure : base + " · " + structure;
        }
        return base;
    }

    private String baseSummary() {
        // Empty when the info slot is off, or when both the biome map and fog are switched off by
        // the user.
        if (!preferences.infoSlot() || (!preferences.biomeMapEnabled() && preferences.fogMode() == FogMode.OFF)) return "";
        // Without data it shows idle while connected, the connection status when fog is off, or a
        // fog line with animated/static and a no-data note.
        if (purpose == null || !available()) return fogMode() == FogMode.OFF ? available() ? I18n.get("jmqol.summary.idle") : I18n.get("jmqol.summary.status", status()) : I18n.get("jmqol.summary.fog", preferences.fogAnimated() ? I18n.get("jmqol.summary.animated") : I18n.get("jmqol.summary.static"), available() ? "" : I18n.get("jmqol.summary.no_data"));
        // Counts desired tiles that have biome data and those that have heights.
        long loaded = desired.stream().filter(cache::containsKey).count(), elevated = desired.stream().filter(heights::containsKey).count();
        // Detail priority: hovered biome, then progress such as 3/9 while tiles are missing, then
        // relief progress, then ready.
        String detail = !hovered.isBlank()
            ? hovered
            : loaded < desired.size()
                ? loaded + "/" + desired.size()
                : wantsHeights() && elevated < desired.size()
                    ? I18n.get("jmqol.summary.relief", elevated, desired.size())
                    : I18n.get("jmqol.summary.ready");
        // The Y shown is the first desired tile's Y, or the preference when no tiles are desired.
        return I18n.get("jmqol.summary.atlas", desired.isEmpty() ? preferences.sampleY() : desired.get(0).y(), detail) + (filterBiome.isEmpty() ? "" : I18n.get("jmqol.summary.filter"));
    }

    /**
     * Unknown reason words fall back to the disconnected text.
     */
    public String status() { String state = switch (reason) {
        case "READY" -> I18n.get("jmqol.status.ready");
        case "DISABLED" -> I18n.get("jmqol.status.disabled");
        case "DENIED" -> I18n.get("jmqol.status.denied");
        case "VERSION" -> I18n.get("jmqol.status.version");
        case "CONFIG" -> I18n.get("jmqol.status.config");
        case "UNSUPPORTED" -> I18n.get("jmqol.status.unsupported");
        case "CONNECTING" -> I18n.get("jmqol.status.connecting");
        default -> I18n.get("jmqol.status.disconnected");
    }; return state + (problem.isEmpty() ? "" : " · " + I18n.get(problem)); }
    public void mapScreen(Screen screen) { mapScreen = screen; }
    /**
     * True while the map screen or a visible map shows data that needs fetching, or while an admin
     * has edits pending with settings open.
     */
    public boolean needsLiveServer() {
        Screen current = Minecraft.getInstance().gui.screen();
        return (available() && (desiredPurpose() != null || slimeShown() || structuresShown()) && mapScreen != null
                        && (current == mapScreen || (view != null && view.mapVisible())))
                || (admin() && serverEditsPending() && view != null && view.settingsOpen());
    }
    public void displayError() { problem = "jmqol.notice.display_failed"; }

    public String biomeAt(String dimension, int x, int z) {
        if (!available() || purpose == null) return "";
        // Finds the desired tile whose square span contains the point; only the first match is
        // used.
        for (TileKey key : desired) {
            if (key.dimension().equals(dimension) && x >= key.minX() && x < key.minX() + key.span()
                    && z >= key.minZ() && z < key.minZ() + key.span()) {
                Result data = cache.get(key);
                if (data == null) return "";
                // Samples are a 64-wide grid with step-sized cells. For minX=minZ=0, step 4, x=10,
                // z=9: row floorDiv(9,4)=2, column floorDiv(10,4)=2, index 2*64+2=130.
                int index = Math.floorDiv(z - key.minZ(), key.step()) * TileKey.SIZE + Math.floorDiv(x - key.minX(), key.step());
                // Samples are unsigned 16-bit indices into the tile's biome list.
                String id = data.biomes().get(Short.toUnsignedInt(data.samples()[index]));
                // Internal jmqol: ids are reported as no biome.
                return id.startsWith("jmqol:") ? "" : id;
            }
        }
        return "";
    }

    // Sets map visibility, sample Y and opacity together.
    public void configure(boolean enabled, int y, float alpha) { update(preferences.map(enabled, y, alpha)); }

    /**
     * Applies one named preference through ConfigMigration; an invalid key or value throws
     * RuntimeException and only a notice results.
     */
    public void setting(String key, Object value) {
        try {
            ClientPreferences next = ConfigMigration.update(preferences, ClientPreferences.class, key, value);
            // Choosing a fog mode while war fog is OFF also switches war fog to SUBTLE, since
            // fogMode() returns OFF whenever the style is OFF.
            if (key.equals("fogMode") && next.fogMode() != FogMode.OFF && next.warFogStyle() == WarFogStyle.OFF)
                next = ConfigMigration.update(next, ClientPreferences.class, "warFogStyle", "SUBTLE");
            // Editing the style or palette directly switches the theme to Pixel.
            if (key.equals("renderStyle") || key.equals("palette"))
                next = ConfigMigration.update(next, ClientPreferences.class, "mapTheme", "PIXEL");
            // Saved as a visual change that also clears the view.
            update(next);
        } catch (RuntimeException exception) { notice("jmqol.notice.invalid_setting"); }
    }

    private void update(ClientPreferences next) { savePreferences(next, true, true); }

    // Saves to disk first and commits in memory only after the save succeeded.
    private boolean savePreferences(ClientPreferences next, boolean visual, boolean clearView) {
        // After a failed load nothing is written, so the unreadable file is not replaced by
        // defaults.
        if (!configValid) { notice("jmqol.notice.repair_config"); return false; }
        try { JsonConfigFile.save(file, next); } catch (IOException exception) { notice("jmqol.notice.save_failed"); return false; }
        preferences = next;
        if (visual) styleRevision++;
        // A successful save clears any earlier notice.
        problem = "";
        if (clearView && view != null) view.clear();
        return true;
    }

    public void notice(String key) {
        // Notices replace each other; only the latest key is shown by status().
        problem = key;
    }

    /** Queues a server setting edit; queued edits are sent together after a short pause. */
    public void serverSetting(String key, String value) {
        // Rejects null input before the admin check, with its own notice.
        if (key == null || value == null) { notice("jmqol.notice.invalid_server_value"); return; }
        if (!admin()) { notice("jmqol.notice.admin_required"); return; }
        // At most 16 distinct keys queue at once; replacing an already queued key is always
        // allowed.
        if (edits.size() >= 16 && !edits.containsKey(key)) { notice("jmqol.notice.edit_pending"); return; }
        // Every edit restarts the debounce; tick sends once 350 ms pass with no new edit.
        edits.put(key, value); lastEdit = System.nanoTime();
    }

    public void toggleMap() {
        // Only possible while the server permits the full map.
        if (!available() || !rules().fullMap()) { notice("jmqol.notice.server_controlled"); return; }
        // Keeps the current Y and opacity and flips only visibility.
        configure(!preferences.biomeMapEnabled(), preferences.sampleY(), preferences.opacity());
    }

    public void resetSavedBiomes() {
        // Uses resetIdentity, which survives policy changes, so the reset hits the last world's
        // store even after cacheIdentity was cleared.
        savedBiomes.reset(resetIdentity);
        clearData();
        if (view != null) view.clear();
        notice("jmqol.cache.reset_done");
    }

    public int diskCacheHits() { return savedBiomes.hits(); }
    public boolean persistentCacheReady() { return savedBiomes.ready(); }

    private void cacheIdentity(CacheIdentity identity) {
        // Only an identity for the current session may open the persistent cache.
        if (!available() || !Objects.equals(session, identity.session())) return;
        // A different world or fingerprint invalidates the loaded tiles.
        if (cacheIdentity != null && (!cacheIdentity.world().equals(identity.world())
                || !cacheIdentity.fingerprint().equals(identity.fingerprint()))) {
            // Volatile tiles from a different world or fingerprint are dropped before the new
            // identity opens its store.
            clearData();
            if (view != null) view.clear();
        }
        cacheIdentity = identity;
        resetIdentity = identity;
        // Opening still depends on access and on the current purpose.
        activateSavedBiomes();
    }

    private void activateSavedBiomes() {
        // Fog-band data is never stored on disk, and no store stays open without access or an
        // identity.
        if (!available() || cacheIdentity == null || cachedPurpose == Purpose.FOG_BAND) { savedBiomes.close(); return; }
        // The store is keyed by the canonical policy JSON, the dimensions sorted by id, and
        // purpose:distance, so a change in any of these selects different saved data.
        String authority = WorldCacheIdentity.canonicalPolicy(ConfigMigration.encode(serverPolicy)) + "\n"
                + dimensions.stream().sorted(Comparator.comparing(Dimension::id)).toList() + "\n" + cachedPurpose + ':' + cachedDistance;
        savedBiomes.activate(cacheIdentity, authority);
    }

    private void reset() {
        // Clearing the filter first also cancels discovery search and drops the view's target.
        clearFilter();
        pings.clear();
        overviewBounds = null;
        if (view != null) view.clear();
        exploration.close();
        mapScreen = null;
        // Session and both cache identities go together, and the store is closed before volatile
        // data is cleared.
        session = null; resetIdentity = null; cacheIdentity = null; savedBiomes.close();
        allowed = false; admin = false; accessLevel = -1; serverPolicy = ServerPolicy.defaults();
        reason = "DISCONNECTED"; dimensions = List.of(); edits.clear(); awaitingEdit = 0L;
        // clearData runs while session is null, so cancel() sends no packets here.
        clearData(); purpose = null; requestBudget = null;
        // An invalid config keeps its notice across reconnects.
        if (configValid) problem = "";
        // Forces a redraw with the default policy.
        styleRevision++;
    }

    private void hello() {
        // Nothing to do without a connection; tick also calls this every 100 ticks while
        // connected.
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        } else if (ClientPlayNetworking.canSend(Hello.TYPE)) {
            // The status shows connecting only before the first capabilities arrive; later calls
            // refresh an existing session.
            if (session == null) reason = "CONNECTING";
            ClientPlayNetworking.send(new Hello(MapPayloads.VERSION));
        } else { if (session != null || allowed) reset(); reason = "UNSUPPORTED"; }
    }

    private void capabilities(Capabilities packet) {
        // The policy arrives as JSON and is decoded before comparing it with the current one.
        ServerPolicy next = ConfigMigration.decode(packet.policyJson());
        // The request budget is rebuilt on a new session or a new per-second limit, and otherwise
        // keeps its state.
        if (!Objects.equals(session, packet.session()) || serverPolicy.maxTileRequestsPerSecond() != next.maxTileRequestsPerSecond())
            requestBudget = new TokenBucket(next.maxTileRequestsPerSecond(), System.nanoTime());
        // Any change of session, grant, dimensions or policy invalidates all fetched data.
        if (!Objects.equals(session, packet.session()) || allowed != packet.allowed()
            || !dimensions.equals(packet.dimensions()) || !serverPolicy.equals(next)) {
            clearData();
            // Closed here and reopened only when a matching cache identity packet arrives.
            cacheIdentity = null; savedBiomes.close(); // reopened by the next cache identity packet
            // Changed authority also ends any search and filter.
            clearFilter();
            if (view != null) view.clear();
            styleRevision++;
        }
        // A new session forgets the old access level until the server reports one.
        if (!Objects.equals(session, packet.session())) accessLevel = -1;
        session = packet.session();
        allowed = packet.allowed();
        reason = packet.reason();
        dimensions = packet.dimensions();
        admin = packet.admin();
        serverPolicy = next;
        // A capabilities packet counts as the reply to a sent edit batch, so the batch is no
        // longer awaited.
        awaitingEdit = 0;
        // Tells settings screens that policy values may have changed.
        settingsEpoch++;
        if (view != null) view.policyChanged();
    }

    private void access(AccessInfo packet) {
        // Ignored for another session or an unchanged level, so repeated reports cause no redraw.
        if (!Objects.equals(session, packet.session()) || accessLevel == packet.level()) return;
        accessLevel = packet.level();
        // A new level can change every rule, so data, filter and view are discarded.
        clearData();
        clearFilter();
        if (view != null) view.clear();
        styleRevision++;
        settingsEpoch++;
        if (view != null) view.policyChanged();
    }

    private void result(Result packet) {
        // Dropped without access, for a foreign session, or while nothing is being requested.
        if (!available() || !Objects.equals(session, packet.session()) || purpose == null) return;
        Pending waiting = pending.remove(packet.id());
        // The id must match a pending request for the same key, and the key must still be desired;
        // otherwise the late result is discarded.
        if (waiting == null || !waiting.key.equals(packet.key()) || !desired.contains(packet.key())) return;
        // A refreshed tile drops its old heights.
        if (refreshBiomes.remove(packet.key())) heights.remove(packet.key());
        remember(packet);
        // Written to disk with whatever heights remain, which is null right after a refresh.
        savedBiomes.save(packet, heights.get(packet.key()));
    }

    /**
     * Stores a tile, keeps the byte total in step, stamps a new revision and evicts least recently
     * used tiles over the limit.
     */
    private void remember(Result packet) { discovery.remember(packet);
        Result old = cache.put(packet.key(), packet);
        if (old != null) cacheBytes -= bytes(old);
        cacheBytes += bytes(packet); versions.put(packet.key(), ++revision);
        // Limit is tileCacheMiB MiB or 2048 tiles; with 64 MiB eviction starts above 67,108,864
        // estimated bytes.
        while (cacheBytes > preferences.tileCacheMiB() * 1024L * 1024L || cache.size() > 2048) {
            // Eviction also drops the tile's heights, revision and discovery record.
            TileKey k = cache.keySet().iterator().next(); cacheBytes -= bytes(cache.remove(k)); heights.remove(k); versions.remove(k); discovery.forget(k);
        }
    }

    /**
     * Rough size estimate: 1 KiB base, 2 bytes per sample, 16 per color, 64 plus 2 per char per
     * biome id. 4096 samples, no colors and one 16-char id give 1024+8192+0+96=9312.
     */
    private static long bytes(Result r) { return 1024L + r.samples().length * 2L + r.colors().length * 16L + r.biomes().stream().mapToLong(s -> 64L + s.length() * 2L).sum(); }

    private void height(Heights packet) {
        // Heights are accepted only while relief is permitted.
        if (!available() || !Objects.equals(session, packet.session()) || !rules().relief()) return;
        Pending expected = heightPending.remove(packet.id());
        // The biome tile must still be cached, since heights are stored alongside it.
        if (expected == null || !expected.key.equals(packet.key()) || !desired.contains(packet.key())
                || !cache.containsKey(packet.key())) return;
        // The tile is saved again with its heights, and a new revision makes the view redraw it.
        heights.put(packet.key(), packet.values()); savedBiomes.save(cache.get(packet.key()), packet.values()); versions.put(packet.key(), ++revision);
    }

    private void failure(Failure packet) {
        if (!Objects.equals(session, packet.session())) return;
        // Id Integer.MIN_VALUE marks a rejected edit batch: the wait ends, settings refresh and
        // the reason picks the notice.
        if (packet.id() == Integer.MIN_VALUE) { awaitingEdit = 0; settingsEpoch++; if (view != null) view.policyChanged(); notice(packet.reason().equals("ADMIN_CONFIG") ? "jmqol.notice.server_config" : packet.reason().equals("ADMIN_RATE_LIMIT") ? "jmqol.notice.rate_limit" : "jmqol.notice.edit_denied"); return; }
        Pending rejected = pending.remove(packet.id());
        Pending rejectedHeight = heightPending.remove(packet.id());
        // A failed tile or height may be retried after two seconds.
        long later = System.nanoTime() + 2_000_000_000L;
        if (rejected != null) { retry.put(rejected.key, later);
            // GENERATOR stops all biome requests for that dimension until the next clearData.
            if (packet.reason().equals("GENERATOR")) { failedDimensions.add(rejected.key.dimension()); notice("jmqol.notice.biome_unsupported"); }
        }
        if (rejectedHeight != null) { heightRetry.put(rejectedHeight.key, later);
            // RELIEF_UNSUPPORTED likewise stops height requests for that dimension.
            if (packet.reason().equals("RELIEF_UNSUPPORTED")) { failedHeights.add(rejectedHeight.key.dimension()); notice("jmqol.notice.height_unsupported"); }
        }
        // On a revocation, hide and discard everything and ask the server for fresh authority.
        if (Set.of("DENIED", "SESSION", "DIMENSION_DENIED", "FEATURE_DENIED", "Y_DENIED").contains(packet.reason())) {
            // Only DENIED and SESSION revoke access entirely; the narrower denials keep the grant.
            if (packet.reason().equals("DENIED") || packet.reason().equals("SESSION")) { allowed = false; reason = packet.reason(); }
            // hello asks for new capabilities, which restore whatever the server still grants.
            clearFilter(); clearData(); if (view != null) view.clear(); hello();
        }
    }

    /**
     * Shorthand for a full-map viewport with distance 0.
     */
    public void viewport(List<TileKey> keys) { viewport(keys, Purpose.FULL_MAP, 0); }

    public void viewport(List<TileKey> keys, Purpose source, int distance) {
        // A null source keeps the cached data; only a new non-null purpose or distance discards
        // it.
        if (source != null && (source != cachedPurpose || distance != cachedDistance)) {
            clearData();
            cachedPurpose = source;
            cachedDistance = distance;
            // The saved store is reopened under the new purpose and distance, or closed for fog
            // band.
            activateSavedBiomes();
            styleRevision++;
        }
        purpose = source;
        this.distance = distance;
        // After chunks have loaded, all band tiles are marked for refresh once, and bandEpoch
        // records the chunk count used.
        if (source == Purpose.FOG_BAND && bandEpoch != receivedEpoch) { bandEpoch = receivedEpoch; refreshBiomes.addAll(keys); }
        desired = List.copyOf(keys);
        // Refresh marks for tiles no longer wanted are dropped.
        refreshBiomes.retainAll(desired);
        // Requests and retry timers for tiles that left the view are cancelled or forgotten.
        prune(pending); prune(heightPending); retry.keySet().removeIf(k -> !desired.contains(k)); heightRetry.keySet().removeIf(k -> !desired.contains(k));
    }

    /**
     * Iterates a copy of the entries so removal during the loop is allowed; each stale request is
     * cancelled on the server.
     */
    private void prune(Map<Integer, Pending> values) { for (var e : new ArrayList<>(values.entrySet())) if (!desired.contains(e.getValue().key)) { cancel(e.getKey()); values.remove(e.getKey()); } }

    /**
     * Cancel is only sent with a session, a live connection and server support; otherwise the
     * local entry is simply dropped by the caller.
     */
    private void cancel(int id) { if (session != null && Minecraft.getInstance().getConnection() != null && ClientPlayNetworking.canSend(Cancel.TYPE)) ClientPlayNetworking.send(new Cancel(session, id)); }

    // Clears every world-scoped volatile cache and cancels outstanding requests.
    private void clearData() { discovery.clear(); slime.clear(); structures.clear();
        // Requests are cancelled before the maps are cleared; desired is also emptied, so nothing
        // is requested until the next viewport call.
        overviewMemo = null; for (int id : pending.keySet()) cancel(id); for (int id : heightPending.keySet()) cancel(id); pending.clear(); heightPending.clear(); desired = List.of(); cache.clear(); heights.clear(); versions.clear(); retry.clear(); heightRetry.clear(); failedDimensions.clear(); failedHeights.clear(); cacheBytes = 0L; refreshBiomes.clear(); hovered = ""; hoveredStructure = ""; }

    private void tick(Minecraft minecraft) {
        // Helpers tick every frame, even without a connection.
        exploration.tick(); discovery.tick(); slime.tick(); structures.tick(); pings.tick();
        if (minecraft.getConnection() == null) { if (view != null) view.tick(); return; }
        // Periodic hello every 100 ticks refreshes authority while connected.
        if (++ticks % 100 == 0) hello();
        long now = System.nanoTime();
        // Sends the edit batch after 350 ms without new edits, only when no earlier batch is
        // awaited; a copy is sent so clearing the queue is allowed.
        if (admin() && !edits.isEmpty() && awaitingEdit == 0L && now - lastEdit > 350_000_000L) { ClientPlayNetworking.send(new PolicyChange(session, new LinkedHashMap<>(edits))); edits.clear(); awaitingEdit = now; }
        // With no answer after six seconds the wait ends and a hello fetches the current policy.
        if (awaitingEdit != 0L && now - awaitingEdit > 6_000_000_000L) { awaitingEdit = 0; hello(); }
        // Tile requests time out after 45 s, height requests after 100 s, and are cancelled on the
        // server.
        expire(pending, 45_000_000_000L); expire(heightPending, 100_000_000_000L);
        if (view != null) view.tick();
        if (!available() || purpose == null) return;
        // Stage one: tiles missing or marked for refresh, not already loading and not pending are
        // first looked up in the persistent store.
        for (TileKey key : desired) if ((!cache.containsKey(key) || refreshBiomes.contains(key)) && !savedBiomes.loading(key) && pending.values().stream().noneMatch(p -> p.key.equals(key))) savedBiomes.load(key, session, tile -> {
            // The callback may run after the session changed, so it checks access and the tile's
            // session again.
            if (!available() || !Objects.equals(session, tile.biomes().session())) return;
            remember(tile.biomes());
            // Stored heights are used only if relief is still permitted.
            if (tile.heights() != null && rules().relief()) heights.put(key, tile.heights());
        });
        if (!available() || purpose == null || requestBudget == null) return;
        // At most eight tile requests are in flight, fewer if the server's per-player limit is
        // lower.
        int window = Math.min(8, serverPolicy.maxPendingRequestsPerPlayer());
        // Stage two: tiles still missing that are not loading from disk, not in a failed dimension
        // and past their retry time are requested from the server.
        if (pending.size() < window) for (TileKey key : desired) if ((!cache.containsKey(key) || refreshBiomes.contains(key)) && !savedBiomes.loading(key) && !failedDimensions.contains(key.dimension()) && retry.getOrDefault(key, 0L) <= now && pending.values().stream().noneMatch(p -> p.key.equals(key))) {
            // Stops for this tick when the window is full or the token budget refuses.
            if (pending.size() >= window || !requestBudget.take(now)) break;
            int id = ++nextId; pending.put(id, new Pending(key, now));
            ClientPlayNetworking.send(new Request(session, id, key, purpose, distance));
            biomeRequestsSent++;
        }
        // Heights are fetched only after every desired tile has biome data and no tile request is
        // pending, with at most two in flight.
        if (!wantsHeights() || heightPending.size() >= 2 || !pending.isEmpty() || !desired.stream().allMatch(cache::containsKey)) return;
        for (TileKey key : desired) if (!heights.containsKey(key) && !failedHeights.contains(key.dimension()) && heightRetry.getOrDefault(key, 0L) <= now && heightPending.values().stream().noneMatch(p -> p.key.equals(key))) {
            // Height requests draw on the same token budget as tile requests.
            if (heightPending.size() >= 2 || !requestBudget.take(now)) return;
            int id = ++nextId; heightPending.put(id, new Pending(key, now));
            ClientPlayNetworking.send(new HeightRequest(session, id, key, purpose, distance));
        }
    }

    /**
     * Same timeout pattern as prune: entries older than the limit are cancelled and removed,
     * iterating over a copy.
     */
    private void expire(Map<Integer, Pending> work, long limit) { long now = System.nanoTime(); for (var entry : new ArrayList<>(work.entrySet())) if (now - entry.getValue().time > limit) { cancel(entry.getKey()); work.remove(entry.getKey()); } }
    /**
     * Remembers which tile a request id belongs to and when it was sent.
     */
    private record Pending(TileKey key, long time) {}

    /**
     * Callbacks into the map integration. Only tick, clear and options must be implemented; the
     * rest default to doing nothing or reporting nothing shown.
     */
    public interface View {
        void tick();
        /**
         * Called whenever drawn content becomes invalid, such as on filter, style or authority
         * changes.
         */
        void clear();
        void options();

        default void legend() {}

        default void tools() {}

        default boolean center(VisibleBiomeFinder.Target target) { return false; }

        default boolean mark(VisibleBiomeFinder.Target target) { return false; }

        default void clearTarget() {}
        default boolean mapVisible() { return false; }
        /**
         * Called after capabilities, access or edit-failure updates so settings screens can
         * refresh.
         */
        default void policyChanged() {}
        default boolean settingsOpen() { return false; }
        default int shownOverlays() { return 0; }
        default boolean minimapOverlays() { return false; }
        default int minimapPings() { return 0; }
        /** Without a ping tool the ping is sent directly. */
        default void ping(String dimension, int x, int y, int z) { INSTANCE.pings.send(dimension, x, y, z); }
        default int worldPings() { return 0; }
        default int sidebarButtons() { return 0; }
        default boolean minimapOverlaysClipped() { return false; }
    }
}
