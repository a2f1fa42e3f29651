/*
 * Shows map pings received from the server and sends the player's own. Both ping payload kinds are
 * handled as TeamPing, and the client stores one ping per sender in arrival order. revision
 * increases on every visible change so that map views can redraw. Each stored ping carries
 * System.nanoTime bounds; tick removes expired ones, and clear empties the map. send checks the
 * player, rules, channel and dimension, then picks the audience-aware packet or the plain request.
 */
package de.quavarix.jmqol.client;

import de.quavarix.jmqol.config.AccessLevel;
import de.quavarix.jmqol.config.ClientPreferences;
import de.quavarix.jmqol.map.MapPings;
import de.quavarix.jmqol.network.PingPayloads;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class MapPingClient {
    /**
     * Maximum ray distance in blocks for picking the block under the crosshair.
     */
    public static final double PICK_RANGE = 256.0;

    private final BiomeMapClient owner;
    /**
     * Holds one shown ping per sender; a newer ping from the same sender replaces the older one.
     */
    private final Map<UUID, Shown> pings = new LinkedHashMap<>();
    private long revision;

    MapPingClient(BiomeMapClient owner) {
        this.owner = owner;
    }

    void register() {
        ClientPlayNetworking.registerGlobalReceiver(PingPayloads.TeamPing.TYPE, (p, c) -> c.client().execute(() -> receive(p)));
        // Plain pings are shown like team pings, without a colour.
        ClientPlayNetworking.registerGlobalReceiver(PingPayloads.Ping.TYPE, (p, c) -> c.client().execute(() ->
            receive(new PingPayloads.TeamPing(p.sender(), p.name(), p.dimension(),
                p.x(), p.y(), p.z(), p.ttlTicks(), -1))));
    }

    /** May pings be broadcast to everyone. */
    public boolean broadcastUsable() {
        return owner.connected() && owner.rules().levels().broadcastPings() == AccessLevel.EVERYONE &&
            ClientPlayNetworking.canSend(PingPayloads.PingSend.TYPE);
    }

    /** May pings be sent at all (team scope at least). */
    public boolean usable() {
        return owner.connected() && owner.rules().mapPings() &&
            ClientPlayNetworking.canSend(PingPayloads.PingRequest.TYPE);
    }

    public long revision() { return revision; }

    public List<Shown> active(String dimension) {
        return pings.values().stream().filter(p -> p.dimension.equals(dimension)).toList();
    }

    public List<Shown> all() { return List.copyOf(pings.values()); }

    public int count() { return pings.size(); }

    public boolean send(String dimension, int x, int y, int z) {
        return send(dimension, x, y, z, MapPings.Audience.TEAM, null);
    }

    public boolean send(String dimension, int x, int y, int z, MapPings.Audience audience, UUID target) {
        LocalPlayer player = Minecraft.getInstance().player;
        boolean team = audience == MapPings.Audience.TEAM;
        // Team pings need usable(), while any other audience needs broadcastUsable().
        if (player == null || !(team ? usable() : broadcastUsable())) {
            owner.notice("jmqol.ping.unavailable");
            return false;
        }
        // Pings are sent only for the dimension the player is currently in.
        if (!player.level().dimension().identifier().toString().equals(dimension)) {
            player.sendOverlayMessage(Component.translatable("jmqol.ping.other_dimension"));
            return false;
        }
        // Servers without the audience packet get the plain ping request.
        if (!ClientPlayNetworking.canSend(PingPayloads.PingSend.TYPE)) {
            ClientPlayNetworking.send(new PingPayloads.PingRequest(dimension, x, y, z));
        } else ClientPlayNetworking.send(new PingPayloads.PingSend(dimension, x, y, z, audience, target));
        // The ping is still sent and true is returned; the player is only warned that, with no
        // team and teamless pings disallowed, nobody else will see it.
        if (team && player.getTeam() == null && !owner.rules().mapPingsWithoutTeam()) {
            player.sendOverlayMessage(Component.translatable("jmqol.ping.only_you"));
        }
        return true;
    }

    /** Opens the ping menu for the block the crosshair points at. */
    public void pingLookTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null) return;
        // Only a block hit opens the ping menu; a miss tells the player there is no target.
        if (camera.pick(PICK_RANGE, 1.0F, false) instanceof BlockHitResult hit &&
            hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            owner.openPing(minecraft.level.dimension().identifier().toString(),
                pos.getX(), pos.getY(), pos.getZ());
        } else if (minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.translatable("jmqol.ping.no_target"));
        }
    }

    private void receive(PingPayloads.TeamPing p) {
        // A removal drops the sender's ping, and revision changes only if a ping was actually
        // present.
        if (p.removal()) {
            if (pings.remove(p.sender()) != null) ++revision;
            return;
        }
        long now = System.nanoTime();
        // Lifetime is capped at 2400 ticks at 50 ms each: 600 ticks gives 30 s, and anything above
        // 2400 gives 120 s.
        long life = Math.min(p.ttlTicks(), MapPings.MAX_TTL_TICKS) * 50_000_000L;
        Shown shown = new Shown(p.sender(), p.name(), p.dimension(),
            p.x(), p.y(), p.z(), p.color(), now, now + life);
        // Removing before putting moves a repeated sender to the end of the order;
        // LinkedHashMap.put alone would keep the old position.
        pings.remove(p.sender());
        pings.put(p.sender(), shown);
        ++revision;

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || shown.self()) return;
        // Own pings make no sound and no chat message.
        ClientPreferences preferences = owner.preferences();
        if (!preferences.mutePingSound()) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL, 1.4F));
        }
        if (preferences.hidePingChat()) return;
        boolean here = player.level().dimension().identifier().toString().equals(p.dimension());
        // Distance is measured to the centre of the block column at the ping's y and rounded to
        // whole blocks; -1 marks a ping in another dimension.
        long distance = here
            ? Math.round(Math.sqrt(player.distanceToSqr(p.x() + 0.5, p.y(), p.z() + 0.5)))
            : -1L;
        player.sendSystemMessage(here
            ? Component.translatable("jmqol.ping.received", p.name(), p.x(), p.y(), p.z(), distance)
            : Component.translatable("jmqol.ping.received_elsewhere", p.name(), p.x(), p.y(), p.z(), p.dimension()));
    }

    void tick() {
        long now = System.nanoTime();
        // The difference test stays correct if nanoTime wraps, which comparing now >= until
        // directly would not.
        if (pings.values().removeIf(p -> now - p.until >= 0L)) ++revision;
    }

    void clear() {
        // Revision changes only when pings actually disappear.
        if (!pings.isEmpty()) ++revision;
        pings.clear();
    }

    /** A ping as shown on the map, with its display lifetime in nano time. */
    public record Shown(UUID sender, String name, String dimension, int x, int y, int z,
                        int color, long since, long until) {
        public boolean self() {
            LocalPlayer player = Minecraft.getInstance().player;
            return player != null && player.getUUID().equals(sender);
        }

        public double fade() {
            // Passes the remaining nanoseconds, which become negative once the ping has expired.
            return MapPings.fade(until - System.nanoTime());
        }
    }

}
