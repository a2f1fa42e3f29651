/*
 * Accepts map ping requests and relays them to the players that MapPings.receives selects. Each
 * request is checked for permission, dimension and world border. If it repeats the sender's live
 * ping it clears that ping; otherwise, once the cooldown has passed, it records a new Active ping
 * and relays it with a lifetime in ticks. Cooldown and active-ping state are kept per player in
 * two maps that are cleared on disconnect.
 */
package de.quavarix.jmqol.server;

import de.quavarix.jmqol.config.BiomeMapRules;
import de.quavarix.jmqol.map.MapPings;
import de.quavarix.jmqol.network.PingPayloads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Sender policy and packet fan-out for temporary map pings. */
final class MapPingServer {
	private final BiomeMapServer owner;
	private final Map<UUID, Long> lastPing = new HashMap<>();
	private final Map<UUID, Active> active = new HashMap<>();

	MapPingServer(BiomeMapServer owner) {
		this.owner = owner;
	}

	void register() {
		// Plain PingRequest packets are treated as TEAM pings with no target.
		ServerPlayNetworking.registerGlobalReceiver(PingPayloads.PingRequest.TYPE,
				(payload, context) -> context.server().execute(() -> request(context.player(),
						new PingPayloads.PingSend(payload.dimension(), payload.x(), payload.y(),
								payload.z(), MapPings.Audience.TEAM, null))));
		ServerPlayNetworking.registerGlobalReceiver(PingPayloads.PingSend.TYPE,
				(payload, context) -> context.server().execute(() -> request(context.player(), payload)));
		// Removal is queued on the server thread, where the request handlers also run.
		ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> s.execute(() -> {
			lastPing.remove(h.player.getUUID());
			active.remove(h.player.getUUID());
		}));
	}

	void clear() {
		lastPing.clear();
		active.clear();
	}

	private static String team(ServerPlayer player) {
		var team = player.getTeam();
		return team == null ? null : team.getName();
	}

	private static int color(ServerPlayer player) {
		var team = player.getTeam();
		// Team colors keep only the low 24 RGB bits. No team, or a team with no color, gives the
		// fallback constant.
		return team == null ? 0xffffffff
				: team.getColor().map(c -> c.rgb() & 0xffffff).orElse(0xffffffff);
	}

	private void request(ServerPlayer sender, PingPayloads.PingSend r) {
		ServerLevel level = sender.level();
		// Team pings need pingsAllowed and any other audience needs broadcastAllowed. Denied or
		// out-of-place requests are dropped with no reply.
		boolean allowed = r.audience() == MapPings.Audience.TEAM ? owner.pingsAllowed(sender)
				: owner.broadcastAllowed(sender);
		if (!allowed || !level.dimension().identifier().toString().equals(r.dimension())
				|| !level.getWorldBorder().isWithinBounds(r.x(), r.z()))
			return;
		BiomeMapRules rules = owner.policy().rules();
		UUID id = sender.getUUID();
		long now = System.nanoTime();
		var previous = active.get(id);
		// Only y is clamped to the level's height range, because x and z were already required to
		// lie inside the world border.
		int y = Math.clamp(r.y(), level.getMinY(), level.getMaxY());
		// now - until < 0 means the previous ping has not expired. A repeat of it is a clear, sent
		// with ttl 0 to its original audience and target; it skips the cooldown and leaves
		// lastPing unchanged.
		if (previous != null && now - previous.until < 0
				&& previous.dimension.equals(r.dimension())
				&& MapPings.repeats(previous.x, previous.z, r.x(), r.z())) {
			active.remove(id);
			relay(sender, r.dimension(), r.x(), y, r.z(), 0, previous.audience, previous.target);
			return;
		}
		Long last = lastPing.get(id);
		if (last != null && now - last < rules.pingCooldownSeconds() * 1_000_000_000L)
			return;
		lastPing.put(id, now);
		// Lifetime is in ticks at 20 per second, and until turns it back into nanoseconds at 50 ms
		// per tick. So 10 seconds gives ttl 200 and until now + 10_000_000_000.
		int ttl = rules.pingSeconds() * 20;
		active.put(id, new Active(r.dimension(), r.x(), r.z(),
				now + ttl * 50_000_000L,
				r.audience(), r.target()));
		relay(sender, r.dimension(), r.x(), y, r.z(), ttl, r.audience(), r.target());
	}

	/**
	 * Each accepted player gets a TeamPing if their client supports it, otherwise the legacy Ping
	 * if one exists. Players who support neither get nothing.
	 */
	private void relay(ServerPlayer sender, String dimension, int x, int y, int z, int ttl,
			MapPings.Audience audience, UUID target) {
		String name = sender.getGameProfile().name();
		var ping = new PingPayloads.TeamPing(sender.getUUID(), name, dimension, x, y, z,
				ttl, color(sender));
		// Older receivers only get capped pings; clearing (ttl 0) reaches current receivers only.
		var legacy = ttl == 0 ? null : new PingPayloads.Ping(sender.getUUID(), name,
				dimension, x, y, z, Math.min(ttl, 600));
		String team = team(sender);
		boolean withoutTeam = owner.policy().rules().mapPingsWithoutTeam();
		for (ServerPlayer player : sender.level().getServer().getPlayerList().getPlayers()) {
			// MapPings.receives alone decides each player, from the audience, the sender flag,
			// both team names, the withoutTeam rule and the target match.
			if (!MapPings.receives(audience, player == sender, team, team(player),
					withoutTeam, player.getUUID().equals(target)))
				continue;
			if (ServerPlayNetworking.canSend(player, PingPayloads.TeamPing.TYPE))
				ServerPlayNetworking.send(player, ping);
			else if (legacy != null && ServerPlayNetworking.canSend(player, PingPayloads.Ping.TYPE))
				ServerPlayNetworking.send(player, legacy);
		}
	}

	/**
	 * until is an absolute System.nanoTime deadline. audience and target are kept so a clear
	 * reaches the same players as the ping.
	 */
	private record Active(String dimension, int x, int z, long until,
			MapPings.Audience audience, UUID target) {
	}
}
