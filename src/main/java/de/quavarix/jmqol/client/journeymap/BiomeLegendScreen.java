/*
 * Shows the biome legend as a searchable, scrollable list and acts on the chosen biome: highlight
 * it on the map, favourite it, centre on or pin and share a found location, or open the colour
 * editor. All data comes from the shared BiomeMapClient state; tick polls it every 5 ticks, and
 * refresh rebuilds the widgets only when the snapshot, highlight filter, target, favourites or
 * discovery version changed. Only the visible rows exist as widgets, so every scroll change calls
 * rebuild. The colour button hands off to BiomeColorScreen with this screen as parent, which
 * redisplays it on close.
 */
package de.quavarix.jmqol.client.journeymap;

import de.quavarix.jmqol.client.BiomeMapClient;
import de.quavarix.jmqol.map.BiomeOverview;
import de.quavarix.jmqol.map.VisibleBiomeFinder;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import journeymap.api.v2.client.ui.component.LayeredScreen;
import journeymap.client.ui.component.buttons.Button;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class BiomeLegendScreen extends LayeredScreen {
    private static final BiomeMapClient STATE = BiomeMapClient.INSTANCE;
    private static final int ROW_HEIGHT = 32;
    /**
     * Starts as an empty snapshot with no dimension, so the first refresh does not treat the first
     * real dimension as a change and clear the selection.
     */
    private BiomeOverview.Snapshot snapshot = BiomeOverview.Snapshot.empty("", 64);
    private String selected = "", query = "", highlighted = "";
    private Set<String> favorites = Set.of();
    private EditBox search;
    private List<BiomeOverview.Entry> matches = List.of();
    private VisibleBiomeFinder.Target target;
    /**
     * rows is how many list rows fit; scroll is the index of the first visible match, kept between
     * 0 and matches.size() - rows.
     */
    private int left, top, panelWidth, panelHeight, scroll, ticks, rows, listTop;
    private boolean draggingScroll; private long discoveryVersion = -1L;
    public BiomeLegendScreen() { super(Component.translatable("jmqol.legend.title")); }
    public List<BiomeOverview.Entry> matchingEntries() { return matches; }
    public VisibleBiomeFinder.Target target() { return target; } public BiomeOverview.Snapshot snapshot() { return snapshot; } public String selectedBiome() { return selected; }

    @Override protected void init() {
        panelWidth = Math.min(600, width - 24); panelHeight = Math.min(460, height - 24); left = (width - panelWidth) / 2; top = (height - panelHeight) / 2;
        // The list needs 140 pixels of fixed chrome, so a 460-high panel gives (460 - 140) / 32 =
        // 10 rows, and never fewer than one.
        listTop = top + 84; rows = Math.max(1, (panelHeight - 140) / ROW_HEIGHT);
        // The search box is created once so its text survives resizes; each edit restarts the list
        // at the top and forces a refresh.
        if (search == null) { search = new EditBox(minecraft.font, Component.translatable("jmqol.finder.search")); search.setMaxLength(128); search.setHint(Component.translatable("jmqol.finder.search")); search.setResponder(value -> { query = value; scroll = 0; refresh(true); }); }
        search.setX(left + 10); search.setY(top + 48); search.setWidth(panelWidth - 46); search.setHeight(18); refresh(true);
    }
    /**
     * Closing always cancels a running biome search, including when the colour button closes this
     * screen.
     */
    @Override public void onClose() { STATE.cancelBiomeSearch(); super.onClose(); }
    @Override public boolean isPauseScreen() { return true; }
    @Override public void tick() { if (++ticks % 5 == 0) refresh(false); }

    private void refresh(boolean force) {
        BiomeOverview.Snapshot next = STATE.overview(); String filter = STATE.filterBiome();
        VisibleBiomeFinder.Target nextTarget = selected.isEmpty() ? null : STATE.knownTarget(selected);
        // Nothing changed since the last poll, so the current widgets are kept rather than rebuilt
        // every 5 ticks.
        if (!force && next.equals(snapshot) && filter.equals(highlighted) && Objects.equals(target, nextTarget) && favorites.equals(STATE.preferences().favoriteBiomes()) && discoveryVersion == STATE.discoveryVersion()) return;
        // A switch to another dimension drops the selection, because biome ids are kept per
        // dimension.
        if (!snapshot.dimension().isEmpty() && !snapshot.dimension().equals(next.dimension())) selected = "";
        // A highlight filter set elsewhere becomes the selection, but only when it differs from
        // the one already seen.
        if (!filter.isEmpty() && !filter.equals(highlighted)) selected = filter;
        snapshot = next; discoveryVersion = STATE.discoveryVersion(); highlighted = filter; favorites = STATE.preferences().favoriteBiomes();
        // Favorites are listed first
        matches = STATE.legendEntries().stream().filter(entry -> VisibleBiomeFinder.matches(entry.biome(), label(entry.biome()), query)).sorted(Comparator.comparing(entry -> !favorites.contains(entry.biome()))).toList();
        // A selection hidden by the search is dropped, so the action bar never acts on a biome the
        // list does not show.
        if (matches.stream().noneMatch(entry -> entry.biome().equals(selected))) selected = "";
        target = selected.isEmpty() ? null : STATE.knownTarget(selected);
        // Clamps scroll after the list shrinks, e.g. 15 matches with 10 rows allows at most 5.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, matches.size() - rows)));
        rebuild();
    }

    private void rebuild() {
        // Focus is read before clearWidgets and restored afterwards, so typing in the search box
        // continues across rebuilds.
        boolean focused = search != null && search.isFocused();
        clearWidgets();
        button(20, 20, left + panelWidth - 28, top + 7, "\u00d7", b -> onClose());
        addRenderableWidget(search);
        button(20, 18, left + panelWidth - 30, top + 48, "\u00d7", b -> search.setValue("")).setTooltip(I18n.get("jmqol.legend.clear_search"));
        if (focused) setFocused(search);
        int end = Math.min(scroll + rows, matches.size());
        for (int index = scroll; index < end; index++) {
            BiomeOverview.Entry entry = matches.get(index); int rowY = listTop + (index - scroll) * ROW_HEIGHT;
            // Picking a different biome cancels the search that was running for the old one before
            // forcing a refresh.
            Button row = new Button(panelWidth - 54, ROW_HEIGHT - 1, label(entry.biome()), b -> { if (!selected.equals(entry.biome())) STATE.cancelBiomeSearch(); selected = entry.biome(); refresh(true); }) {
                @Override public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                    boolean chosen = entry.biome().equals(BiomeLegendScreen.this.selected); g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), chosen ? 0xff284466 : isHovered() ? 0xff233346 : 0xff151F2D);
                    // share is a fraction shown as a percentage with one decimal, e.g. 0.237
                    // becomes "23.7%"; a non-finite share shows a dash, right-aligned 23 pixels
                    // inside the panel edge.
                    String name = (BiomeLegendScreen.this.favorites.contains(entry.biome()) ? "\u2605 " : "") + BiomeLegendScreen.label(entry.biome()); String percentage = Double.isFinite(entry.share()) ? String.format(Locale.ROOT, "%.1f%%", entry.share() * 100.0) : "\u2014"; int right = BiomeLegendScreen.this.left + BiomeLegendScreen.this.panelWidth - 23;
                    g.text(BiomeLegendScreen.this.minecraft.font, BiomeLegendScreen.this.minecraft.font.plainSubstrByWidth(name, getWidth() - 58), getX() + 4, getY() + 5, AddonPanel.TEXT);
                    g.text(BiomeLegendScreen.this.minecraft.font, BiomeLegendScreen.this.minecraft.font.plainSubstrByWidth(entry.biome(), getWidth() - 8), getX() + 4, getY() + 18, 0xFF92A6BE);
                    g.text(BiomeLegendScreen.this.minecraft.font, percentage, right - BiomeLegendScreen.this.minecraft.font.width(percentage), getY() + 5, 0xffD8E09D);
                }
            };
            row.setX(left + 34); row.setY(rowY); row.setTooltip(label(entry.biome()), entry.biome(), I18n.get("jmqol.legend.share.tooltip")); addRenderableWidget(row);
            // The click re-checks the edit permission, records the selection, closes this screen
            // (cancelling any search) and opens the colour editor for the snapshot's dimension.
            Button color = new Button(24, ROW_HEIGHT - 1, I18n.get("jmqol.colors.button"), b -> { if (!STATE.canEditBiomeColor(snapshot.dimension(), entry.biome())) return; selected = entry.biome(); onClose(); new BiomeColorScreen(this, snapshot.dimension(), entry.biome()).display(); }) {
                @Override public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                    // The swatch asks for the colour at the entry's own x and z, so it matches
                    // what the map draws there.
                    int rgb = BiomeLegendScreen.STATE.biomeColor(entry.biome(), BiomeLegendScreen.this.snapshot.dimension(), entry.x(), entry.z()); g.fill(getX(), getY(), getX() + 24, getY() + getHeight(), 0xff151F2D);
                    g.fill(getX() + 2, getY() + 4, getX() + 23, getY() + 27, isHovered() ? 0xffffffff : 0xffA1ACB9); g.fill(getX() + 4, getY() + 6, getX() + 21, getY() + 25, rgb);
                }
            };
            color.setX(left + 10); color.setY(rowY); color.setEnabled(STATE.canEditBiomeColor(snapshot.dimension(), entry.biome())); color.setTooltip(I18n.get("jmqol.colors.title"), label(entry.biome())); addRenderableWidget(color);
        }
        // Five buttons share the width after margins and four 4-pixel gaps, e.g. a 600-wide panel
        // gives (600 - 20 - 16) / 5 = 112 each.
        int actionY = top + panelHeight - 27, gap = 4, actionWidth = (panelWidth - 20 - gap * 4) / 5;
        // Acts as a toggle: pressing it on the biome already highlighted clears the filter
        // instead.
        Button highlight = button(actionWidth, 20, left + 10, actionY, I18n.get("jmqol.legend.highlight"), b -> { if (selected.equals(STATE.filterBiome())) STATE.clearFilter(); else STATE.filter(snapshot.dimension(), selected); refresh(true); });
        highlight.setEnabled(!selected.isEmpty()); highlight.setTooltip(I18n.get("jmqol.legend.highlight.tooltip"));
        Button favorite = button(actionWidth, 20, left + 10 + (actionWidth + gap), actionY, I18n.get(favorites.contains(selected) ? "jmqol.favorites.remove" : "jmqol.favorites.add"), b -> { STATE.toggleFavorite(snapshot.dimension(), selected); refresh(true); });
        // Adding is blocked once 64 favourites exist; removing stays enabled.
        favorite.setEnabled(!selected.isEmpty() && (favorites.contains(selected) || favorites.size() < 64)); favorite.setTooltip(I18n.get("jmqol.favorites.tooltip"));
        Button go = button(actionWidth, 20, left + 10 + (actionWidth + gap) * 2, actionY, I18n.get("jmqol.finder.center"), b -> STATE.navigateBiome(selected, false));
        // The selection is copied into biome first, so the callback still shares that biome after
        // the list changes. A null audience from PingScreen means pin it locally instead of
        // sharing it.
        Button pin = button(actionWidth, 20, left + 10 + (actionWidth + gap) * 3, actionY, I18n.get("jmqol.finder.pin"), b -> { String biome = selected; new PingScreen(I18n.get("jmqol.finder.share_title", label(biome)), true, (audience, pingTarget) -> { if (audience == null) STATE.navigateBiome(biome, true); else STATE.shareBiome(biome, audience, pingTarget); }).display(); });
        // Centring and pinning need no search in progress and either a known target or a biome the
        // state is able to search for.
        boolean canFind = !STATE.searchBusy() && (target != null || (!selected.isEmpty() && STATE.canSearch(selected)));
        go.setEnabled(canFind); pin.setEnabled(canFind);
        String location = target == null ? I18n.get("jmqol.finder.no_target") : I18n.get("jmqol.finder.location", target.x(), target.key().y(), target.z());
        go.setTooltip(I18n.get("jmqol.finder.center.tooltip"), location, I18n.get("jmqol.finder.sample.tooltip")); pin.setTooltip(I18n.get("jmqol.finder.pin.tooltip"), location, I18n.get("jmqol.finder.share.tooltip"), I18n.get("jmqol.finder.sample.tooltip"));
        // setValue("") also fires the search responder, which refreshes as well; query is cleared
        // here too so the final forced refresh uses empty text.
        button(actionWidth, 20, left + 10 + (actionWidth + gap) * 4, actionY, I18n.get("jmqol.finder.reset"), b -> { STATE.clearFilter(); STATE.resetFavorites(); selected = ""; scroll = 0; search.setValue(""); query = ""; refresh(true); }).setTooltip(I18n.get("jmqol.legend.reset.tooltip"));
    }

    private Button button(int width, int height, int x, int y, String label, net.minecraft.client.gui.components.Button.OnPress action) { Button b = new Button(width, height, label, action); b.setX(x); b.setY(y); addRenderableWidget(b); return b; }
    @Override protected void renderPopupScreenBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) { AddonPanel.background(g, left, top, panelWidth, panelHeight); g.fill(left, top, left + panelWidth, top + 40, 0xff1B293A); }

    @Override protected void renderPopupScreen(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // While the state is unavailable or has no purpose, a non-forced refresh runs every frame
        // so the screen fills as soon as data arrives.
        if (!STATE.available() || STATE.purpose() == null) refresh(false);
        g.text(minecraft.font, I18n.get("jmqol.legend.title"), left + 10, top + 8, AddonPanel.TEXT);
        g.text(minecraft.font, I18n.get("jmqol.legend.header", STATE.legendEntries().size(), String.format(Locale.ROOT, "%.0f", snapshot.coverage() * 100.0), snapshot.y()), left + 10, top + 25, 0xffB6C7D9);
        g.text(minecraft.font, minecraft.font.plainSubstrByWidth(STATE.searchStatus(), panelWidth - 20), left + 10, top + 70, AddonPanel.MUTED);
        String selection = selected.isEmpty() ? I18n.get("jmqol.legend.select_hint") : I18n.get("jmqol.legend.selection", label(selected), selected.equals(highlighted) ? I18n.get("jmqol.legend.highlight_active") : "");
        g.text(minecraft.font, minecraft.font.plainSubstrByWidth(selection, panelWidth - 20), left + 10, top + panelHeight - 42, AddonPanel.MUTED);
        super.renderPopupScreen(g, mx, my, partialTick);
        // Explains an empty list: access denied, no legend data yet, or nothing matching the
        // search.
        if (matches.isEmpty()) g.text(minecraft.font, I18n.get(!STATE.available() ? "jmqol.status.denied" : snapshot.entries().isEmpty() ? "jmqol.legend.empty" : "jmqol.finder.no_match"), left + 12, listTop + 10, 0xffB6C7D9);
        // The thumb is sized by the visible share of the list, at least 16 pixels. E.g. 10 rows
        // and 30 matches give track 320 and thumb 106, and scroll 20 puts it at listTop + 214, the
        // bottom of the track.
        if (matches.size() > rows) { int track = rows * ROW_HEIGHT, thumb = Math.max(16, track * rows / matches.size()), y = listTop + (track - thumb) * scroll / (matches.size() - rows); g.fill(left + panelWidth - 15, listTop, left + panelWidth - 10, listTop + track, 0xff26374B); g.fill(left + panelWidth - 15, y, left + panelWidth - 10, y + thumb, 0xff829FBE); }
    }

    /**
     * Builds a translation key from the id, e.g. "minecraft:plains" becomes
     * "biome.minecraft.plains", and shows the raw id when no translation exists.
     */
    public static String label(String biome) { return Component.translatableWithFallback("biome." + biome.replace(':', '.').replace('/', '.'), biome).getString(); }
    private boolean inside(double mouseX, double mouseY) { return mouseX >= left && mouseX <= left + panelWidth && mouseY >= top && mouseY <= top + panelHeight; }
    /**
     * Maps the pointer to a scroll position with the thumb centred under it, then clamps. E.g.
     * track 320 and thumb 106 give a 214-pixel range, so a pointer 160 pixels into the track gives
     * fraction 0.5 and scroll 10 of 20.
     */
    private void scrollTo(double mouseY) { int track = rows * ROW_HEIGHT, thumb = Math.max(16, track * rows / Math.max(1, matches.size())); double fraction = (mouseY - listTop - thumb / 2.0) / Math.max(1, track - thumb); scroll = Math.max(0, Math.min(matches.size() - rows, (int) Math.round(fraction * (matches.size() - rows)))); rebuild(); }

    /**
     * The hit zone is a little wider than the drawn 5-pixel bar to make it easier to grab; a press
     * there starts a drag that lasts until any mouse release.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) { if (matches.size() > rows && event.x() >= left + panelWidth - 18 && event.x() <= left + panelWidth - 6 && event.y() >= listTop && event.y() < listTop + rows * ROW_HEIGHT) { draggingScroll = true; scrollTo(event.y()); return true; } return super.mouseClicked(event, isDoubleClick); }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { if (draggingScroll) { scrollTo(event.y()); return true; } return super.mouseDragged(event, dragX, dragY); }
    @Override public boolean mouseReleased(MouseButtonEvent event) { draggingScroll = false; return super.mouseReleased(event); }
    /**
     * Each wheel notch moves three rows, clamped so the last page stays full.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { if (inside(mouseX, mouseY) && mouseY >= listTop && mouseY < listTop + rows * ROW_HEIGHT) { scroll = Math.max(0, Math.min(Math.max(0, matches.size() - rows), scroll + (scrollY > 0 ? -3 : 3))); rebuild(); return true; } return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY); }
}
