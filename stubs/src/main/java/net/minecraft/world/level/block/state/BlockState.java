// Stand-in for Minecraft's BlockState: which block a position holds (the stand-in world knows ground and air).
package net.minecraft.world.level.block.state;

public record BlockState(boolean solid) {
}
