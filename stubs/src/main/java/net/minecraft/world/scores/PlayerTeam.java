// Stand-in for Minecraft's PlayerTeam: a named team; a team named like a colour has that colour.
package net.minecraft.world.scores;

import java.util.Map;
import java.util.Optional;

public class PlayerTeam {
    /** A team colour. */
    public record Color(String name, int rgb) {
    }

    private static final Map<String, Integer> COLORS = Map.of("red", 0xFF5555, "blue", 0x5555FF, "green", 0x55FF55,
            "yellow", 0xFFFF55, "aqua", 0x55FFFF, "gold", 0xFFAA00, "white", 0xFFFFFF, "gray", 0xAAAAAA);
    private final String name;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Optional<Color> getColor() {
        return Optional.ofNullable(COLORS.get(name)).map(rgb -> new Color(name, rgb));
    }
}
