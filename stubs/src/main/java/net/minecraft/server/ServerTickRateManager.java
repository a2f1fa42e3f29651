// Stand-in for Minecraft's ServerTickRateManager: the tick period (20 ticks per second).
package net.minecraft.server;

public class ServerTickRateManager {
    public long nanosecondsPerTick() {
        return 50_000_000L;
    }
}
