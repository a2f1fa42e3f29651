// Stand-in for Minecraft's CharacterEvent: one typed character reaching the focused widget.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String text() {
        return Character.toString(codepoint);
    }
}
