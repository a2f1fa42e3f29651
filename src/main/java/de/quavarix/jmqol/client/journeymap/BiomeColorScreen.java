/*
 * Lets the player set, preview or clear a custom map colour for one biome in one dimension, then
 * returns to the legend screen it was opened from. The hex field is built once and only
 * repositioned on later init calls, so a resize keeps the typed draft. refresh derives the button
 * states from the draft, the edit permission and the 64-entry colour limit; it runs after init, on
 * every text change and every tick. Apply and reset write through the shared client state and show
 * its status text when a write is refused.
 */
package de.quavarix.jmqol.client.journeymap;

import de.quavarix.jmqol.client.BiomeMapClient;
import de.quavarix.jmqol.map.BiomeCustomization;

import journeymap.api.v2.client.ui.component.LayeredScreen;
import journeymap.client.ui.component.buttons.Button;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class BiomeColorScreen extends LayeredScreen {
    private static final BiomeMapClient STATE = BiomeMapClient.INSTANCE;
    private final BiomeLegendScreen parent; private final String dimension; private final String biome;
    /**
     * draftValid keeps the last parse result so the note agrees with the button states; message
     * holds the last apply or reset outcome and is cleared whenever the text changes.
     */
    private EditBox hex; private Button apply, reset; private int left, top, w, h; private String message = ""; private boolean draftValid;
    public BiomeColorScreen(BiomeLegendScreen parent, String dimension, String biome) { super(Component.translatable("jmqol.colors.title")); this.parent = parent; this.dimension = dimension; this.biome = biome; }
    public String biome() { return biome; }
    @Override protected void init() {
        // The panel is capped at 320 by 230 with a 12-pixel margin, e.g. a 300-wide window gives w
        // = 276 centred at left = 12.
        w = Math.min(320, width - 24); left = (width - w) / 2; h = Math.min(230, height - 24); top = (height - h) / 2;
        clearWidgets();
        // setValue runs before the responder is attached, so seeding the field neither clears the
        // message nor calls refresh.
        if (hex == null) { hex = new EditBox(minecraft.font, Component.translatable("jmqol.colors.hex")); hex.setMaxLength(7); hex.setValue(BiomeCustomization.hex(STATE.biomeColor(biome, dimension, 0, 0))); hex.setResponder(value -> { message = ""; refresh(); }); }
        hex.setX(left + 6); hex.setY(top + 76); hex.setWidth(w - 65); hex.setHeight(18);
        addRenderableWidget(hex);
        button(18, left + w - 23, top + 3, "\u00d7", b -> onClose());
        // With w = 320 both action buttons are 152 wide: apply at left + 6 and reset at left +
        // 162, ending 6 pixels short of the right edge.
        apply = button((w - 16) / 2, left + 6, top + h - 25, I18n.get("jmqol.colors.apply"), b -> {
            // parseHex throws IllegalArgumentException on text it cannot read, shown as the
            // invalid note; a false return from setBiomeColor shows the state's own status
            // instead.
            try { message = STATE.setBiomeColor(dimension, biome, BiomeCustomization.parseHex(hex.getValue())) ? I18n.get("jmqol.colors.saved") : STATE.status(); }
            catch (IllegalArgumentException e) { message = I18n.get("jmqol.colors.invalid"); }
            refresh();
        });
        reset = button((w - 16) / 2, left + w / 2 + 2, top + h - 25, I18n.get("jmqol.colors.reset"), b -> {
            // Passing null removes the custom colour, and the field is reloaded with the colour
            // the state now reports; that setValue fires the responder, which clears message
            // before the restored text is set.
            if (STATE.setBiomeColor(dimension, biome, null)) { hex.setValue(BiomeCustomization.hex(STATE.biomeColor(biome, dimension, 0, 0))); message = I18n.get("jmqol.colors.restored"); } else { message = STATE.status(); }
            refresh();
        });
        int[] palette = {0x6FA34B, 0x2C7954, 0x387FC4, 0x254F83, 0xE5CC84, 0xBD693E, 0x9D78AD, 0xD9E5E9};
        // Presets split the inner width equally, e.g. w = 320 gives (320 - 12) / 8 = 38 per slot
        // and 35-pixel swatches with a 3-pixel gap.
        int slotWidth = (w - 12) / palette.length;
        // A swatch click only copies its hex into the field, so the responder revalidates it like
        // typed text.
        for (int i = 0; i < palette.length; i++) { int rgb = palette[i]; Button preset = new Button(slotWidth - 3, 16, BiomeCustomization.hex(rgb), b -> hex.setValue(BiomeCustomization.hex(rgb))) { @Override public void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) { g.fill(getX(), getY(), getX() + getWidth(), getY() + 16, isHovered() ? 0xffffffff : 0xff617084); g.fill(getX() + 2, getY() + 2, getX() + getWidth() - 2, getY() + 14, 0xff000000 | rgb); } }; preset.setX(left + 6 + i * slotWidth); preset.setY(top + h - 49); preset.setTooltip(BiomeCustomization.hex(rgb)); addRenderableWidget(preset); }
        refresh();
    }
    private Button button(int width, int x, int y, String label, net.minecraft.client.gui.components.Button.OnPress action) { Button b = new Button(width, 18, label, action); b.setX(x); b.setY(y); addRenderableWidget(b); return b; }
    private void refresh() {
        // Skips work until init has assigned the buttons, since apply and reset are used below.
        if (apply == null) return;
        boolean valid = true; try { BiomeCustomization.parseHex(hex.getValue()); } catch (IllegalArgumentException e) { valid = false; }
        // A new custom color needs a free slot; existing ones can always be changed
        draftValid = valid; boolean allowed = STATE.canEditBiomeColor(dimension, biome);
        boolean room = STATE.preferences().biomeColors().containsKey(biome) || STATE.preferences().biomeColors().size() < 64;
        // Reset is enabled only while this biome has a stored custom colour; unparsable text is
        // drawn red.
        apply.setEnabled(allowed && valid && room); reset.setEnabled(allowed && STATE.preferences().biomeColors().containsKey(biome)); hex.setTextColor(valid ? 0xffE0E0E0 : 0xffFF7777);
    }
    @Override public boolean isPauseScreen() { return true; }
    @Override public void tick() { refresh(); }
    @Override public void onClose() { super.onClose(); parent.display(); }
    @Override protected void renderPopupScreenBackground(GuiGraphicsExtractor g, int mx, int my, float partialTick) { AddonPanel.background(g, left, top, w, h); }
    @Override protected void renderPopupScreen(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        g.text(minecraft.font, I18n.get("jmqol.colors.title"), left + 6, top + 7, 0xffE0E5E3);
        g.text(minecraft.font, minecraft.font.plainSubstrByWidth(BiomeLegendScreen.label(biome), w - 12), left + 6, top + 34, 0xffD5DCDA);
        g.text(minecraft.font, minecraft.font.plainSubstrByWidth(biome, w - 12), left + 6, top + 47, 0xffB6C1BD);
        g.text(minecraft.font, I18n.get("jmqol.colors.hex"), left + 6, top + 64, 0xffD5DCDA);
        // The preview falls back to the biome's current colour when the draft does not parse, and
        // a parsed value is ORed with 0xff000000 so it draws opaque.
        int rgb = STATE.biomeColor(biome, dimension, 0,0); try { rgb = 0xff000000 | BiomeCustomization.parseHex(hex.getValue()); } catch (IllegalArgumentException ignored) { }
        g.fill(left + w - 51, top + 76, left + w - 7, top + 94, rgb);
        // The note shows the first case that applies: edit denied, unparsable draft, last action
        // message, colour limit reached for a new entry, otherwise the default atlas note.
        String note = !STATE.canEditBiomeColor(dimension, biome) ? I18n.get("jmqol.colors.denied") : !draftValid ? I18n.get("jmqol.colors.invalid") : !message.isEmpty() ? message : (!STATE.preferences().biomeColors().containsKey(biome) && STATE.preferences().biomeColors().size() >= 64) ? I18n.get("jmqol.colors.limit") : I18n.get("jmqol.colors.atlas_note");
        int line = 0; for (FormattedCharSequence text : minecraft.font.split(Component.literal(note), w - 12)) { if (line >= 3) break; g.text(minecraft.font, text, left + 6, top + 102 + line++ * 10, 0xffD5DCDA); }
        super.renderPopupScreen(g, mx, my, partialTick);
    }
}
