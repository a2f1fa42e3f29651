/*
 * Mirrors the mod's client preferences and server policy into JourneyMap addon options and copies
 * edits back into them. register() builds one Binding per option, in declaration order, each
 * pairing the option with a getter for the value in force, a writer, an enabled check and a flag
 * for server policy. tick() is meant to run repeatedly: it remembers the open addon screen,
 * reorders this mod's categories in that screen's pane, polls every binding and then refreshes the
 * widgets once if any value moved. open() runs tick() first, so the screen opens showing current
 * values.
 */
package de.quavarix.jmqol.client.journeymap;

import de.quavarix.jmqol.client.BiomeMapClient;
import de.quavarix.jmqol.client.mixin.NativeOptionsAccess;
import de.quavarix.jmqol.config.AccessLevels;
import de.quavarix.jmqol.config.ClientPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import journeymap.api.v2.common.option.BooleanOption;
import journeymap.api.v2.common.option.CustomTextOption;
import journeymap.api.v2.common.option.EnumOption;
import journeymap.api.v2.common.option.FloatOption;
import journeymap.api.v2.common.option.IntegerOption;
import journeymap.api.v2.common.option.KeyedEnum;
import journeymap.api.v2.common.option.Option;
import journeymap.api.v2.common.option.OptionCategory;
import journeymap.client.ui.component.screens.ScrollPaneScreen;
import journeymap.client.ui.option.AddonOptionsManager;
import journeymap.client.ui.option.CategorySlot;
import journeymap.client.ui.option.OptionsScrollListPane;
import journeymap.client.ui.option.SlotMetadata;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class JourneyMapSettings {
    /**
     * Client state that every getter, writer and enabled check reads, and that receives every
     * local and server edit.
     */
    private static final BiomeMapClient STATE = BiomeMapClient.INSTANCE;
    /**
     * Every binding in registration order; a binding's index here is also its option's sort order,
     * and tick() polls them in this order.
     */
    private static final List<Binding<?>> BINDINGS = new ArrayList<>();
    /**
     * Last settings epoch that tick() acted on; when STATE reports a different epoch, server-bound
     * bindings are forced back to the server's values.
     */
    private static long epoch;
    private static boolean registered;
    /**
     * Set by any poll that changed an option or the model, and cleared by tick() after a single
     * widget refresh.
     */
    private static boolean refreshNeeded;
    /**
     * Most recent addon options screen, kept after it closes so that editing() and the pane
     * lookups still see it.
     */
    private static AddonOptionsManager lastScreen;
    /**
     * Pane and admin state used by the last reorder, plus a snapshot of that pane's slots taken
     * before the first reorder. The snapshot still holds the admin categories that a non-admin
     * reorder removes, so they can come back when the admin state changes.
     */
    private static Object orderedPane;
    private static List<CategorySlot> paneSlots = List.of();
    private static boolean orderedAdmin;

    private JourneyMapSettings() {}

    /**
     * Two-way link between one option widget and the model value behind it. last holds the value
     * both sides agreed on at the previous poll, which is how poll() tells a widget edit from a
     * model change.
     */
    private static final class Binding<T> {
        final Option<T> option;
        final Supplier<T> current;
        final Consumer<T> write;
        final BooleanSupplier enabled;
        final boolean server;
        T last;
        boolean bound;

        Binding(Option<T> option, Supplier<T> current, Consumer<T> write, BooleanSupplier enabled, boolean server) {
            this.option = option; this.current = current; this.write = write; this.enabled = enabled; this.server = server;
        }

        /**
         * Compares the widget value with the model value and decides which side wins. The widget
         * wins only while the addon screen is open, the binding is enabled, it was already bound
         * and no server reset is due; in all other cases the model value is pushed into the
         * widget.
         */
        void poll(boolean reset) {
            // A NullPointerException from a getter or option is dropped without a notice; other
            // runtime failures, for example valueOf on an enum name with no match, show the
            // apply_failed notice, and the next tick tries again.
            try {
                T actual = option.get();
                T effective = current.get();
                // A widget with no value yet takes the model value first, so the comparisons below
                // never see null on the widget side.
                if (actual == null) { option.set(effective); actual = effective; refreshNeeded = true; }
                // The first poll, a server resync, leaving the screen, or a disabled binding all
                // overwrite the widget with the model value and discard any pending widget edit.
                if (!bound || reset && server || !directEditing() || !enabled.getAsBoolean()) {
                    // Tells the user why an edit was undone: the screen is open, the binding is
                    // disabled, and the widget held a different value than the model.
                    if (bound && directEditing() && !enabled.getAsBoolean() && !Objects.equals(actual, effective)) STATE.notice("jmqol.notice.server_controlled");
                    if (!Objects.equals(actual, effective)) { option.set(effective); refreshNeeded = true; }
                    last = effective; bound = true; return;
                }
                // A widget value that differs from last counts as an edit and is written.
                // Otherwise a model change is copied into the widget, except for server bindings
                // while server edits are pending. Trace for a rejected write: fog mode set to FULL
                // without permission leaves the model at OPAQUE with last = FULL, so the next poll
                // sets the widget back to OPAQUE.
                if (!Objects.equals(actual, last)) { write.accept(actual); last = actual; refreshNeeded = true; }
                else if (!Objects.equals(effective, last) && (!server || !STATE.serverEditsPending())) { if (!Objects.equals(actual, effective)) { option.set(effective); refreshNeeded = true; } last = effective; }
            } catch (NullPointerException ignored) {
            } catch (RuntimeException ignored) {
                STATE.notice("jmqol.notice.apply_failed");
            }
        }
    }

    /**
     * Every category shares the "jmqol" id; only the key suffix differs, and orderCategories()
     * matches on these names.
     */
    private static OptionCategory category(String id) { return new OptionCategory("jmqol", "jmqol.category."+id); }

    private static <T> void bind(Option<T> option, Supplier<T> get, Consumer<T> set, BooleanSupplier enabled, boolean server) {
        // Keep the declaration order in the options screen.
        option.setSortOrder(BINDINGS.size());
        BINDINGS.add(new Binding<>(option, get, set, enabled, server));
    }

    /**
     * The widget's initial value is read from the getter right away, so the model state must
     * already be readable when register() runs.
     */
    private static void bool(OptionCategory c, String key, String label, Supplier<Boolean> get, Consumer<Boolean> set, BooleanSupplier enabled, boolean server, boolean master) {
        bind(new BooleanOption(c, key, label, get.get(), master), get, set, enabled, server);
    }

    private static void integer(OptionCategory c, String key, String label, Supplier<Integer> get, Consumer<Integer> set, int min, int max, BooleanSupplier enabled, boolean server) {
        bind(new IntegerOption(c, key, label, get.get(), min, max), get, set, enabled, server);
    }

    private static void floating(OptionCategory c, String key, String label, Supplier<Float> get, Consumer<Float> set, BooleanSupplier enabled, boolean server) {
        // Every float option uses these same bounds and step, 0f to 1f in .05f increments; this
        // covers opacity-style values only.
        bind(new FloatOption(c, key, label, get.get(), 0f, 1f, .05f, 2), get, set, enabled, server);
    }

    private static <E extends Enum<E> & KeyedEnum> void choice(OptionCategory c, String key, String label, Supplier<E> get, Consumer<E> set, BooleanSupplier enabled, boolean server) {
        bind(new EnumOption<>(c, key, label, get.get()), get, set, enabled, server);
    }

    /**
     * Each enum's key is its prefix plus the lower-cased constant name, for example
     * HudCorner.TOP_RIGHT gives "jmqol.hud_corner.top_right". Several getters convert model enums
     * with valueOf(name()), so their constant names must match the model's names exactly.
     */
    public enum CacheAction implements KeyedEnum { KEEP, RESET; public String getKey(){return "jmqol.cache.action."+name().toLowerCase(Locale.ROOT);} }
    public enum ColorReset implements KeyedEnum { KEEP, RESET; public String getKey(){return "jmqol.colors.action."+name().toLowerCase(Locale.ROOT);} }
    public enum FavoriteReset implements KeyedEnum { KEEP, RESET; public String getKey(){return "jmqol.favorites.action."+name().toLowerCase(Locale.ROOT);} }
    public enum HudCorner implements KeyedEnum { BOTTOM_LEFT, BOTTOM_RIGHT, TOP_RIGHT; public String getKey(){return "jmqol.hud_corner."+name().toLowerCase(Locale.ROOT);} }
    public enum Level implements KeyedEnum { EVERYONE, MODERATORS, OPERATORS, ADMINS, OWNERS, OFF; public String getKey(){return "jmqol.level."+name().toLowerCase(Locale.ROOT);} }
    public enum GenerationSpeed implements KeyedEnum { BALANCED, FAST; public String getKey(){return "jmqol.generation_speed."+name().toLowerCase(Locale.ROOT);} }
    public enum Throughput implements KeyedEnum { KEEP, FAST; public String getKey(){return "jmqol.throughput."+name().toLowerCase(Locale.ROOT);} }
    public enum Theme implements KeyedEnum { JOURNEYMAP, PIXEL, FLAT, OUTLINES, SMOOTH; public String getKey(){return "jmqol.theme."+name().toLowerCase(Locale.ROOT);} }
    public enum Style   implements KeyedEnum { FLAT_CLASSIC, BIOME_EDGES; public String getKey(){ return "jmqol.style."+name().toLowerCase(Locale.ROOT); } }
    public enum Palette implements KeyedEnum { NATURAL, CLASSIC, HIGH_CONTRAST; public String getKey(){ return "jmqol.palette."+name().toLowerCase(Locale.ROOT); } }
    public enum Mode    implements KeyedEnum { OFF, OPAQUE, BAND, FULL; public String getKey(){ return "jmqol.mode."+name().toLowerCase(Locale.ROOT); } }
    public enum Clouds  implements KeyedEnum { SUBTLE, FANTASY, PARCHMENT; public String getKey(){ return "jmqol.clouds."+name().toLowerCase(Locale.ROOT); } }

    /**
     * Any render style other than BIOME_EDGES, including null, is shown as FLAT_CLASSIC.
     */
    private static Style style(ClientPreferences.RenderStyle value) {
        return value == ClientPreferences.RenderStyle.BIOME_EDGES ? Style.BIOME_EDGES : Style.FLAT_CLASSIC;
    }

    /**
     * Runs once; later calls return at once, so bindings and sort orders are never duplicated.
     * Server options pass admin as their enabled check and true as their server flag, so they
     * follow the resync rules in poll().
     */
    public static void register() {
        if (registered) return;
        registered = true;
        BooleanSupplier yes = () -> true;
        BooleanSupplier admin = STATE::admin;

        OptionCategory map = category("atlas");
        // The writer passes the stored Y level and opacity back unchanged and replaces only the
        // enabled flag; the Y and opacity options below use the same pattern.
        bool(map, "atlas.enabled", "jmqol.option.enabled", STATE::fullMap,
                v -> STATE.configure(v, STATE.preferences().sampleY(), STATE.preferences().opacity()),
                () -> STATE.available() && STATE.rules().fullMap(), false, false);
        bool(map, "overlay.minimap", "jmqol.option.minimap", () -> STATE.preferences().minimapEnabled(),
                v -> STATE.setting("minimapEnabled", v), yes, false, false);
        // This option and the ping options below invert the stored "hide" or "mute" flag, so a
        // checked box means the item is shown or audible.
        bool(map, "overlay.map_hud", "jmqol.option.map_hud", () -> !STATE.preferences().hideMapHud(),
                v -> STATE.setting("hideMapHud", !v), yes, false, false);
        choice(map, "overlay.hud_corner", "jmqol.option.hud_corner", () -> HudCorner.valueOf(STATE.preferences().hudCorner().name()),
                v -> STATE.setting("hudCorner", v.name()), yes, false);
        bool(map, "atlas.info", "jmqol.option.info", () -> STATE.preferences().infoSlot(),
                v -> STATE.setting("infoSlot", v), yes, false, false);
        bool(map, "overlay.slime", "jmqol.option.slime_chunks", () -> STATE.preferences().slimeChunks(),
                v -> STATE.setting("slimeChunks", v), STATE::slimeAvailable, false, false);
        bool(map, "overlay.structures", "jmqol.option.structures", () -> STATE.preferences().structures(),
                v -> STATE.setting("structures", v), STATE::structuresAvailable, false, false);
        // The field shows sorted, comma-separated ids, or "-" when the set is empty; parseIds()
        // turns "-" or a blank entry back into an empty set.
        bind(new CustomTextOption(map, "overlay.hidden_structures", "jmqol.option.hidden_structures", "-"),
                () -> ids(STATE.preferences().hiddenStructures()),
                v -> STATE.setting("hiddenStructures", parseIds(v)), STATE::structuresAvailable, false);

        OptionCategory appearance = category("appearance");
        // Enabled only when the server allows both a custom style and a custom palette.
        choice(appearance, "theme.value", "jmqol.option.theme", () -> Theme.valueOf(STATE.mapTheme().name()),
                v -> STATE.setting("mapTheme", v.name()), () -> STATE.available() && STATE.rules().customStyle() && STATE.rules().customPalette(), false);
        // When the server forbids a custom Y level, the widget shows the server's fixed Y instead
        // of the stored preference, and the enabled check keeps it read-only.
        integer(appearance, "slice.y", "jmqol.option.y",
                () -> STATE.available() && !STATE.rules().customY() ? STATE.rules().fixedY() : STATE.preferences().sampleY(),
                v -> STATE.configure(STATE.preferences().biomeMapEnabled(), v, STATE.preferences().opacity()), -2032, 2031,
                () -> STATE.available() && STATE.rules().customY(), false);
        floating(appearance, "alpha.value", "jmqol.option.opacity", STATE::opacity,
                v -> STATE.configure(STATE.preferences().biomeMapEnabled(), STATE.preferences().sampleY(), v),
                () -> STATE.available() && STATE.rules().customOpacity(), false);

        OptionCategory fog = category("fog");
        // Turning fog on always selects OPAQUE, whatever mode was in use before it was turned off.
        bool(fog, "fog.enabled", "jmqol.option.fog_enabled", () -> STATE.fogMode() != ClientPreferences.FogMode.OFF,
                v -> STATE.setting("fogMode", v ? "OPAQUE" : "OFF"), yes, false, true);
        choice(fog, "fog.mode", "jmqol.option.fog_mode", () -> Mode.valueOf(STATE.fogMode().name()),
                v -> {
                    // BAND and FULL are refused with a notice when the state is unavailable or the
                    // rules deny that mode. No write happens, so poll() puts the widget back to
                    // the current mode on the next tick.
                    if (v == Mode.BAND && !STATE.available() || v == Mode.BAND && !STATE.rules().fogBand()
                            || v == Mode.FULL && !STATE.available() || v == Mode.FULL && !STATE.rules().fogFull()) {
                        STATE.notice("jmqol.notice.fog_denied");
                        return;
                    }
                    STATE.setting("fogMode", v.name());
                }, yes, false);
        // Any fog style other than FANTASY or PARCHMENT is shown as SUBTLE.
        choice(fog, "fog.clouds", "jmqol.option.fog_style",
                () -> switch (STATE.preferences().warFogStyle()) { case FANTASY -> Clouds.FANTASY; case PARCHMENT -> Clouds.PARCHMENT; default -> Clouds.SUBTLE; },
                v -> STATE.setting("warFogStyle", v.name()), yes, false);
        bool(fog, "fog.animation", "jmqol.option.animation", () -> STATE.preferences().fogAnimated(),
                v -> STATE.setting("fogAnimated", v), yes, false, false);
        // Each bound is clamped against the other so that min never exceeds max. Example: with max
        // 60, setting min to 80 stores 60, and the next poll moves the widget to 60.
        integer(fog, "fog.minimum_opacity", "jmqol.option.fog_min_opacity", () -> STATE.preferences().fogMinOpacity(),
                v -> STATE.setting("fogMinOpacity", Math.min(v, STATE.preferences().fogMaxOpacity())), 10, 100, yes, false);
        integer(fog, "fog.maximum_opacity", "jmqol.option.fog_max_opacity", () -> STATE.preferences().fogMaxOpacity(),
                v -> STATE.setting("fogMaxOpacity", Math.max(v, STATE.preferences().fogMinOpacity())), 10, 100, yes, false);
        // Shows the effective distance when the state is available. Writes are capped at the
        // server's maxFogDistance, so 2048 under a cap of 512 stores 512.
        integer(fog, "fog.distance", "jmqol.option.fog_distance",
                () -> STATE.available() ? STATE.effectiveDistance() : STATE.preferences().fogDistance(),
                v -> STATE.setting("fogDistance", Math.min(v, STATE.rules().maxFogDistance())), 0, 2048,
                () -> STATE.available() && STATE.rules().fogBand(), false);

        OptionCategory pings = category("pings");
        bool(pings, "pings.sound", "jmqol.option.ping_sound", () -> !STATE.preferences().mutePingSound(),
                v -> STATE.setting("mutePingSound", !v), yes, false, false);
        bool(pings, "pings.chat", "jmqol.option.ping_chat", () -> !STATE.preferences().hidePingChat(),
                v -> STATE.setting("hidePingChat", !v), yes, false, false);
        bool(pings, "pings.minimap", "jmqol.option.ping_minimap", () -> !STATE.preferences().hideMinimapPings(),
                v -> STATE.setting("hideMinimapPings", !v), yes, false, false);
        bool(pings, "pings.world", "jmqol.option.ping_world", () -> !STATE.preferences().hideWorldPings(),
                v -> STATE.setting("hideWorldPings", !v), yes, false, false);

        OptionCategory buttons = category("buttons");
        List<String> labels = List.of("jmqol.option.button_map", "jmqol.option.button_fog", "jmqol.option.button_tools", "jmqol.option.button_legend", "jmqol.option.button_settings");
        // Labels are matched to SIDEBAR_BUTTONS by position, so that list needs at least five
        // entries in the same order as these labels.
        for (int i = 0; i < labels.size(); i++) {
            final String button = ClientPreferences.SIDEBAR_BUTTONS.get(i);
            // The writer edits a sorted copy of the hidden set rather than the stored set itself,
            // then saves the whole copy.
            bool(buttons, "buttons." + button, labels.get(i),
                    () -> !STATE.preferences().hiddenButtons().contains(button),
                    v -> { Set<String> hidden = new TreeSet<>(STATE.preferences().hiddenButtons()); if (v) hidden.remove(button); else hidden.add(button); STATE.setting("hiddenButtons", hidden); }, yes, false, false);
        }

        OptionCategory data = category("data");
        // These getters always return KEEP, so each choice works as a one-shot action: picking
        // RESET runs the reset, and the next poll flips the widget back to KEEP.
        choice(data, "atlas.cache.reset", "jmqol.cache.reset", () -> CacheAction.KEEP,
                action -> { if (action == CacheAction.RESET) STATE.resetSavedBiomes(); }, yes, false);
        choice(data, "colors.reset", "jmqol.colors.reset_all", () -> ColorReset.KEEP,
                v -> { if (v == ColorReset.RESET) STATE.resetBiomeColors(); },
                () -> STATE.available() && STATE.rules().customPalette(), false);
        choice(data, "favorites.reset", "jmqol.favorites.reset_all", () -> FavoriteReset.KEEP,
                v -> { if (v == FavoriteReset.RESET) STATE.resetFavorites(); }, yes, false);

        OptionCategory server = category("admin");
        // Each admin category opens with a read-only rights indicator built by adminRights().
        adminRights(server, "admin.rights");
        serverBool(server, "worldgenEnabled", "jmqol.option.server_enabled", () -> STATE.serverPolicy().worldgenEnabled());
        level(server, AccessLevels.Feature.FULL_MAP, "jmqol.option.level_full");
        level(server, AccessLevels.Feature.SEARCH, "jmqol.option.level_search");
        level(server, AccessLevels.Feature.FOG_BAND, "jmqol.option.level_band");
        level(server, AccessLevels.Feature.FOG_FULL, "jmqol.option.level_fog_full");
        level(server, AccessLevels.Feature.RELIEF, "jmqol.option.level_relief");
        level(server, AccessLevels.Feature.SLIME_CHUNKS, "jmqol.option.level_slime");
        level(server, AccessLevels.Feature.STRUCTURES, "jmqol.option.level_structures");
        // A bare "-" in the field is sent to the server as an empty string, which clears the list.
        bind(new CustomTextOption(server, "admin.structures", "jmqol.option.blocked_structures", "-"),
                () -> ids(STATE.policyRules().blockedStructures()), v -> STATE.serverSetting("rules.blockedStructures", v.trim().equals("-") ? "" : v), admin, true);
        bind(new CustomTextOption(server, "admin.dimensions", "jmqol.option.blocked_dimensions", "-"),
                () -> ids(STATE.policyRules().blockedDimensions()), v -> STATE.serverSetting("rules.blockedDimensions", v.trim().equals("-") ? "" : v), admin, true);

        OptionCategory serverPings = category("admin_pings");
        adminRights(serverPings, "admin.pings.rights");
        level(serverPings, AccessLevels.Feature.MAP_PINGS, "jmqol.option.level_pings");
        level(serverPings, AccessLevels.Feature.BROADCAST_PINGS, "jmqol.option.level_broadcast_pings");
        serverBool(serverPings, "rules.mapPingsWithoutTeam", "jmqol.option.grant_pings_no_team", () -> STATE.policyRules().mapPingsWithoutTeam());
        integer(serverPings, "admin.ping_seconds", "jmqol.option.ping_seconds", () -> STATE.policyRules().pingSeconds(), v -> STATE.serverSetting("rules.pingSeconds", v.toString()), 5, 120, admin, true);
        integer(serverPings, "admin.ping_cooldown", "jmqol.option.ping_cooldown", () -> STATE.policyRules().pingCooldownSeconds(), v -> STATE.serverSetting("rules.pingCooldownSeconds", v.toString()), 1, 10, admin, true);

        OptionCategory serverAppearance = category("admin_appearance");
        adminRights(serverAppearance, "admin.appearance.rights");
        serverBool(serverAppearance, "rules.customY", "jmqol.option.custom_y", () -> STATE.policyRules().customY());
        integer(serverAppearance, "admin.fixed_y", "jmqol.option.fixed_y", () -> STATE.policyRules().fixedY(), v -> STATE.serverSetting("rules.fixedY", v.toString()), -2032, 2031, admin, true);
        serverBool(serverAppearance, "rules.customOpacity", "jmqol.option.custom_opacity", () -> STATE.policyRules().customOpacity());
        floating(serverAppearance, "admin.fixed_alpha", "jmqol.option.fixed_opacity", () -> STATE.policyRules().fixedOpacity(), v -> STATE.serverSetting("rules.fixedOpacity", v.toString()), admin, true);
        serverBool(serverAppearance, "rules.customPalette", "jmqol.option.custom_palette", () -> STATE.policyRules().customPalette());
        choice(serverAppearance, "admin.palette", "jmqol.option.forced_palette", () -> Palette.valueOf(STATE.policyRules().palette().name()),
                v -> STATE.serverSetting("rules.palette", v.name()), admin, true);
        serverBool(serverAppearance, "rules.customStyle", "jmqol.option.custom_style", () -> STATE.policyRules().customStyle());
        choice(serverAppearance, "admin.style", "jmqol.option.forced_style", () -> style(STATE.policyRules().style()),
                v -> STATE.serverSetting("rules.style", v.name()), admin, true);
        integer(serverAppearance, "admin.max_band", "jmqol.option.max_fog_distance", () -> STATE.policyRules().maxFogDistance(), v -> STATE.serverSetting("rules.maxFogDistance", v.toString()), 0, 2048, admin, true);

        OptionCategory performance = category("admin_performance");
        adminRights(performance, "admin.performance.rights");
        // Four or more concurrent jobs display as FAST. Writing sets exactly 4 for FAST and 2 for
        // BALANCED, so a server value of 3 shows BALANCED and is left unchanged until the choice
        // is edited.
        choice(performance, "admin.generation_speed", "jmqol.option.generation_speed",
                () -> STATE.serverPolicy().maxConcurrentJobs() >= 4 ? GenerationSpeed.FAST : GenerationSpeed.BALANCED,
                v -> STATE.serverSetting("maxConcurrentJobs", v == GenerationSpeed.FAST ? "4" : "2"), admin, true);
        // A one-shot choice: FAST sends 32 tile requests per second, KEEP sends nothing, and the
        // widget returns to KEEP on the next poll.
        choice(performance, "admin.throughput", "jmqol.option.throughput", () -> Throughput.KEEP,
                v -> { if (v == Throughput.FAST) STATE.serverSetting("maxTileRequestsPerSecond", "32"); }, admin, true);
        integer(performance, "admin.search_radius", "jmqol.option.search_radius", () -> STATE.serverPolicy().maxSearchRadiusBlocks(), v -> STATE.serverSetting("maxSearchRadiusBlocks", v.toString()), 0, 65536, admin, true);
        integer(performance, "admin.rate", "jmqol.option.rate", () -> STATE.serverPolicy().maxTileRequestsPerSecond(), v -> STATE.serverSetting("maxTileRequestsPerSecond", v.toString()), 1, 64, admin, true);
        integer(performance, "admin.queue", "jmqol.option.queue", () -> STATE.serverPolicy().maxPendingRequestsPerPlayer(), v -> STATE.serverSetting("maxPendingRequestsPerPlayer", v.toString()), 1, 64, admin, true);
    }

    /**
     * Sorts before joining so the text stays stable across polls; otherwise set iteration order
     * could make poll() see a change where none exists.
     */
    private static String ids(Set<String> ids) { return ids.isEmpty() ? "-" : String.join(",", new TreeSet<>(ids)); }
    /**
     * Splits on commas, trims each id, skips blank entries and removes duplicates in sorted order.
     * Example: " b, a,,a " gives {a, b}.
     */
    private static Set<String> parseIds(String value) {
        if (value.isBlank() || value.trim().equals("-")) return Set.of();
        Set<String> ids = new TreeSet<>();
        for (String id : value.split(",")) if (!id.isBlank()) ids.add(id.trim());
        return ids;
    }

    private static void adminRights(OptionCategory c, String key) {
        // The writer does nothing, so toggling this box changes no state; poll() resets it to
        // STATE.admin() once no server edits are pending.
        bool(c, key, "jmqol.option.admin_rights", STATE::admin, v -> {}, () -> true, true, true);
    }
    /**
     * The option key is built from the lower-cased feature name, and the server key comes from
     * feature.key(). Level names must match the policy's level names for valueOf to work.
     */
    private static void level(OptionCategory c, AccessLevels.Feature feature, String label) {
        choice(c, "admin.level." + feature.name().toLowerCase(Locale.ROOT), label,
                () -> Level.valueOf(STATE.policyRules().levels().get(feature).name()),
                v -> STATE.serverSetting(feature.key(), v.name()), STATE::admin, true);
    }
    /**
     * Only the option key gets the "admin." prefix; the server receives the key as passed, for
     * example "rules.customY".
     */
    private static void serverBool(OptionCategory c, String key, String label, Supplier<Boolean> get) {
        bool(c, "admin." + key, label, get, v -> STATE.serverSetting(key, v.toString()), STATE::admin, true, false);
    }

    /**
     * True only while JourneyMap's addon options screen is the current screen; poll() accepts
     * widget edits only in that case.
     */
    private static boolean directEditing() {
        return Minecraft.getInstance().gui.screen() instanceof AddonOptionsManager;
    }

    public static boolean editing() {
        Screen screen = Minecraft.getInstance().gui.screen();
        // Also counts a ScrollPaneScreen once an addon screen has been seen, such as a sub-screen
        // opened from it.
        return screen instanceof AddonOptionsManager || lastScreen != null && screen instanceof ScrollPaneScreen;
    }

    public static void tick() {
        if (Minecraft.getInstance().gui.screen() instanceof AddonOptionsManager screen)
            lastScreen = screen;
        // Categories are reordered before polling, so the refresh below reaches the pane's current
        // slots.
        orderCategories();
        // Resync server-bound options only once pending server edits have settled.
        boolean reset = epoch != STATE.settingsEpoch() && !STATE.serverEditsPending();
        // The new epoch is recorded only when the reset actually happens; while edits are pending
        // the mismatch remains and the resync runs on a later tick.
        if (reset) epoch = STATE.settingsEpoch();
        for (Binding<?> binding : BINDINGS) binding.poll(reset);
        if (refreshNeeded) {
            refreshNeeded = false;
            // All widgets are refreshed once per tick rather than once per changed binding.
            refreshValues();
        }
    }

    /**
     * Places this mod's categories in the order listed below and drops the admin categories for
     * non-admins. The work is skipped unless the pane object or the admin state has changed since
     * the last reorder.
     */
    private static void orderCategories() {
        // NativeOptionsAccess on the screen provides access to the pane; without it there is
        // nothing to reorder.
        if (!directEditing() || !(lastScreen instanceof NativeOptionsAccess access)) return;
        OptionsScrollListPane<CategorySlot> pane = access.biomeAtlasOptionsPane();
        if (pane == null || pane.getRootSlots() == null) return;
        boolean admin = STATE.admin();
        // Reorder only when the pane or the admin state changes.
        if (pane == orderedPane && admin == orderedAdmin) return;
        // The snapshot is taken only for a new pane. Reordering the same pane again after an admin
        // change starts from the full original list, which still includes the admin categories.
        if (pane != orderedPane) paneSlots = new ArrayList<>(pane.getRootSlots());
        List<String> order = List.of("atlas", "appearance", "fog", "pings", "buttons", "data", "admin", "admin_pings", "admin_appearance", "admin_performance");
        String prefix = "jmqol:jmqol.category.";
        // Sorting is stable, so categories missing from the order list keep their relative order
        // at the end. The prefix+"admin" filter matches "admin" and every "admin_" category.
        Iterator<CategorySlot> own = paneSlots.stream()
                .filter(candidate -> candidate.getCategory().getName().startsWith(prefix))
                .sorted(Comparator.comparingInt(candidate -> {
                    int index = order.indexOf(candidate.getCategory().getName().substring(prefix.length()));
                    return index < 0 ? Integer.MAX_VALUE : index;
                }))
                .filter(candidate -> admin || !candidate.getCategory().getName().startsWith(prefix + "admin"))
                .iterator();
        ArrayList<CategorySlot> slots = new ArrayList<>();
        boolean placed = false;
        // Other slots stay where they were, and all of this mod's slots are inserted together at
        // the position of the first one. Example: [A, fog, B, atlas] becomes [A, atlas, fog, B].
        for (CategorySlot slot : paneSlots) {
            if (!slot.getCategory().getName().startsWith(prefix)) {
                slots.add(slot);
                continue;
            }
            if (!placed) {
                own.forEachRemaining(slots::add);
                placed = true;
            }
        }
        pane.setSlots(slots);
        orderedPane = pane;
        orderedAdmin = admin;
    }

    /**
     * Forces this mod's widgets to read their options again after poll() changed values underneath
     * them. Categories removed by the reorder are no longer among the root slots, so they are not
     * refreshed.
     */
    private static void refreshValues() {
        if (!(lastScreen instanceof NativeOptionsAccess access)) return;
        OptionsScrollListPane<CategorySlot> pane = access.biomeAtlasOptionsPane();
        if (pane == null) return;
        // Refresh only this mod's widgets.
        for (CategorySlot slot : pane.getRootSlots()) {
            if (!slot.getCategory().getName().startsWith("jmqol:")) continue;
            for (SlotMetadata metadata : slot.getAllChildMetadata()) {
                metadata.getButton().refresh();
            }
        }
    }

    /**
     * Opens JourneyMap's addon options screen with the current values.
     */
    public static void open() {
        // Polling first loads current values into the options before the screen builds its
        // widgets.
        tick();
        Minecraft m = Minecraft.getInstance();
        // The screen that is open now becomes the parent of the new options screen.
        AddonOptionsManager screen = new AddonOptionsManager(m.gui.screen(), false);
        // Set before the screen is shown, so orderCategories() and refreshValues() can find it on
        // the very next tick.
        lastScreen = screen;
        m.gui.setScreen(screen);
    }
}
