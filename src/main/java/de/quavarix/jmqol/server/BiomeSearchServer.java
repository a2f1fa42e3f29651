/*
 * Runs biome searches that players request on the server thread. Each player holds at most one
 * job, and 32 jobs at most run in total. The network receivers check permission, rate, capacity
 * and the biome catalog before storing a Job. tick then shares one sample, visit and deadline
 * budget across the jobs in rotating order, and sends progress, result or failure updates. Each
 * Job walks a BiomeSearchPlan around the request point. A match from the cached resolver is
 * confirmed with a fresh uncached resolver before FOUND is sent.
 */
package de.quavarix.jmqol.server;

import de.quavarix.jmqol.map.BiomeSearchPlan;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.map.WorldgenBiomeSampler;
import de.quavarix.jmqol.network.DiscoveryPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.BiomeResolver;

/** Fair, bounded server-authoritative biome search. */
final class BiomeSearchServer {
	private final BiomeMapServer owner;
	/**
	 * Keyed by player UUID. Insertion order sets the rotation order in tick, and replacing a
	 * player's job with put keeps its old position.
	 */
	private final Map<UUID, Job> jobs = new LinkedHashMap<>();
	/**
	 * Last accepted search request per player, in System.nanoTime units, read and written by
	 * limit.
	 */
	private final Map<UUID, Long> limits = new HashMap<>();
	/**
	 * Last accepted catalog request per player, kept apart from search so one kind does not
	 * throttle the other.
	 */
	private final Map<UUID, Long> catalogLimits = new HashMap<>();
	/**
	 * Biome id lists cached per dimension string until clear. An empty list is cached too, so a
	 * dimension with no level or too many biomes stays empty.
	 */
	private final Map<String, List<String>> catalogs = new HashMap<>();
	/**
	 * Advanced once per tick that has work, and picks the job served first.
	 */
	private int cursor;
	/**
	 * Counts only ticks that have pending jobs, and drives the progress update every tenth one.
	 */
	private int ticks;

	private static final int SAMPLES_PER_TICK = 1024;
	/**
	 * Visits include points skipped as outside the circle or the world, so a job over sparse
	 * ground still stops after this many plan steps per tick.
	 */
	private static final int VISITS_PER_TICK = SAMPLES_PER_TICK * 4;
	/**
	 * Samples one job may take before the loop moves on to the next job.
	 */
	private static final int BATCH = 64;

	BiomeSearchServer(BiomeMapServer owner) {
		this.owner = owner;
	}

	void register() {
		ServerPlayNetworking.registerGlobalReceiver(DiscoveryPayloads.CatalogRequest.TYPE,
				(payload, context) -> context.server().execute(() -> catalog(context.player(), payload)));
		ServerPlayNetworking.registerGlobalReceiver(DiscoveryPayloads.SearchRequest.TYPE,
				(payload, context) -> context.server().execute(() -> search(context.player(), payload)));
		// Drops per-player state on disconnect. The per-dimension catalogs stay.
		ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
			jobs.remove(h.player.getUUID());
			limits.remove(h.player.getUUID());
			catalogLimits.remove(h.player.getUUID());
		});
	}

	void clear() {
		jobs.clear();
		limits.clear();
		catalogLimits.clear();
		catalogs.clear();
	}

	boolean pending() {
		return !jobs.isEmpty();
	}

	int count() {
		return jobs.size();
	}

	/**
	 * Removes the job only if both session and id match, so a stale cancel cannot stop a newer
	 * search from the same player.
	 */
	void cancel(ServerPlayer p, UUID session, int id) {
		Job j = jobs.get(p.getUUID());
		if (j != null && j.request.session().equals(session) && j.request.id() == id)
			jobs.remove(p.getUUID());
	}

	/**
	 * Allows one call per id per second. It returns true and stores the time, or returns false and
	 * keeps the old time. A player with no entry is compared against Long.MIN_VALUE / 2, a time
	 * far in the past, so the first request passes.
	 */
	private boolean limit(Map<UUID, Long> map, UUID id) {
		long now = System.nanoTime();
		if (now - map.getOrDefault(id, Long.MIN_VALUE / 2) < 1_000_000_000L)
			return false;
		map.put(id, now);
		return true;
	}

	/**
	 * Lists the biome ids the dimension's generator can produce, sorted and without the jmqol
	 * namespace. More than 2048 ids gives an empty list, which makes every search in that
	 * dimension UNSUPPORTED. The level is looked up from the key only the first time a dimension
	 * is seen.
	 */
	private List<String> ids(String dimension, TileKey key) {
		return catalogs.computeIfAbsent(dimension, d -> {
			ServerLevel level = owner.discoveryLevel(key);
			if (level == null)
				return List.of();
			var result = level.getChunkSource().getGenerator().getBiomeSource()
					.possibleBiomes().stream()
					.map(h -> h.unwrapKey().orElseThrow().identifier().toString())
					.filter(id -> !id.startsWith("jmqol:")).sorted().toList();
			return result.size() <= DiscoveryPayloads.Catalog.LIMIT ? result : List.of();
		});
	}

	/**
	 * Drops the request with no reply if the client cannot receive a Catalog, is rate limited, or
	 * gets a non-null refusal from discoveryPermission.
	 */
	private void catalog(ServerPlayer player, DiscoveryPayloads.CatalogRequest r) {
		if (!ServerPlayNetworking.canSend(player, DiscoveryPayloads.Catalog.TYPE)
				|| !limit(catalogLimits, player.getUUID()))
			return;
		if (owner.discoveryPermission(player, r.session(), r.context()) != null)
			return;
		ServerPlayNetworking.send(player, new DiscoveryPayloads.Catalog(r.session(),
				r.context().dimension(), ids(r.context().dimension(), r.context())));
	}

	/**
	 * Checks run in order: receivability, then permission and radius (DENIED), then rate and the
	 * 32-job cap (BUSY, though a player who already holds a job may replace it), then catalog
	 * membership (UNSUPPORTED). On success any earlier job of the player is replaced and SEARCHING
	 * is sent at once.
	 */
	private void search(ServerPlayer player, DiscoveryPayloads.SearchRequest r) {
		if (!ServerPlayNetworking.canSend(player, DiscoveryPayloads.SearchUpdate.TYPE))
			return;
		if (owner.discoveryPermission(player, r.session(), r.context()) != null
				|| !owner.searchAllowed(player) || owner.searchRadius(player) == 0) {
			respond(player, r, DiscoveryPayloads.State.DENIED);
			return;
		}
		if (!limit(limits, player.getUUID())
				|| (jobs.size() >= 32 && !jobs.containsKey(player.getUUID()))) {
			respond(player, r, DiscoveryPayloads.State.BUSY);
			return;
		}
		if (!ids(r.context().dimension(), r.context()).contains(r.biome())) {
			respond(player, r, DiscoveryPayloads.State.UNSUPPORTED);
			return;
		}
		Job job = new Job(r, owner.searchRadius(player));
		jobs.put(player.getUUID(), job);
		send(player, job, DiscoveryPayloads.State.SEARCHING, 0, 0);
	}

	/**
	 * All numeric fields are zero because no job exists for these replies.
	 */
	private void respond(ServerPlayer p, DiscoveryPayloads.SearchRequest r, DiscoveryPayloads.State state) {
		ServerPlayNetworking.send(p, new DiscoveryPayloads.SearchUpdate(r.session(), r.id(),
				state, 0, 0, 0, 0, 0, 0));
	}

	/**
	 * Permission is checked again on every update and turns any state into DENIED. Coordinates are
	 * sent only with FOUND, and the plan's checked, total, step and radius go out as progress.
	 */
	private void send(ServerPlayer p, Job j, DiscoveryPayloads.State state, int x, int z) {
		if (owner.discoveryPermission(p, j.request.session(), j.request.context()) != null)
			state = DiscoveryPayloads.State.DENIED;
		ServerPlayNetworking.send(p, new DiscoveryPayloads.SearchUpdate(j.request.session(),
				j.request.id(), state, state == DiscoveryPayloads.State.FOUND ? x : 0,
				state == DiscoveryPayloads.State.FOUND ? z : 0, j.plan.checked(), j.plan.total,
				j.plan.step, j.plan.radius));
	}

	/**
	 * Runs in two passes. The first pass drops jobs whose player left, whose permission lapsed,
	 * that ran past 30 seconds, or whose resolver throws; the last three get a final state. It
	 * collects Work for the jobs that remain. The second pass gives each job in turn up to BATCH
	 * samples until the sample, visit or deadline budget runs out or no work is left.
	 */
	void tick(MinecraftServer server, long deadline) {
		if (jobs.isEmpty())
			return;
		ticks++;
		List<Work> work = new ArrayList<>(jobs.size());
		for (var it = jobs.entrySet().iterator(); it.hasNext();) {
			var entry = it.next();
			Job job = entry.getValue();
			DiscoveryPayloads.SearchRequest r = job.request;
			ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
			if (p == null) {
				it.remove();
				continue;
			}
			if (owner.discoveryPermission(p, r.session(), r.context()) != null) {
				send(p, job, DiscoveryPayloads.State.DENIED, 0, 0);
				it.remove();
				continue;
			}
			if (System.nanoTime() - job.start > 30_000_000_000L) {
				send(p, job, DiscoveryPayloads.State.TIMED_OUT, 0, 0);
				it.remove();
				continue;
			}
			ServerLevel level = owner.discoveryLevel(r.context());
			try {
				work.add(new Work(entry.getKey(), p, job, level, owner.discoveryResolver(level)));
			} catch (RuntimeException e) {
				send(p, job, DiscoveryPayloads.State.UNSUPPORTED, 0, 0);
				it.remove();
			}
		}
		WorldgenBiomeSampler.Names names = owner.biomeNames();
		int sampled = 0;
		int visits = 0;
		// Rotate the starting job each tick so no player is always served first.
		int turn = work.isEmpty() ? 0 : Math.floorMod(cursor++, work.size());
		while (!work.isEmpty() && sampled < SAMPLES_PER_TICK && visits < VISITS_PER_TICK
				&& System.nanoTime() < deadline) {
			// When a job finishes, turn stays the same, so the same slot now holds the next job.
			// Example: three jobs, turn 2, and slot 2 finishes; work shrinks to 2 and floorMod(2,
			// 2) serves slot 0.
			int slot = Math.floorMod(turn, work.size());
			Work w = work.get(slot);
			Job job = w.job;
			DiscoveryPayloads.SearchRequest r = job.request;
			boolean finished = false;
			int batch = 0;
			try {
				while (batch < BATCH && sampled < SAMPLES_PER_TICK && visits < VISITS_PER_TICK
						&& System.nanoTime() < deadline) {
					if (job.plan.done()) {
						send(w.player, job, DiscoveryPayloads.State.NOT_FOUND, 0, 0);
						finished = true;
						break;
					}
					int x = r.x() + job.plan.offsetX();
					int z = r.z() + job.plan.offsetZ();
					boolean inCircle = job.plan.inCircle();
					// The offsets and the circle test are read before advance, so they belong to
					// this step.
					job.plan.advance();
					++visits;
					// Points outside the plan's circle or rejected by discoveryWorldPoint cost a
					// visit but no sample.
					if (!inCircle || !owner.discoveryWorldPoint(w.level, x, z))
						continue;
					++batch;
					++sampled;
					// floorDiv rounds toward negative infinity, so block -1 maps to quart -1, not
					// 0. Quart y comes from the request context.
					int qx = Math.floorDiv(x, 4);
					int qy = r.context().quartY();
					int qz = Math.floorDiv(z, 4);
					// The cached resolver gives a cheap first check. Only a match pays for the
					// uncached resolver below.
					if (!names.of(w.resolver.getNoiseBiome(qx, qy, qz)).equals(r.biome()))
						continue;
					String confirmed = names.of(w.level.getChunkSource().getGenerator()
							.getBiomeSource().createUncachedResolver(w.level.getChunkSource()
									.randomState()).getNoiseBiome(qx, qy, qz));
					if (confirmed.equals(r.biome())) {
						send(w.player, job, DiscoveryPayloads.State.FOUND, x, z);
						finished = true;
						break;
					}
				}
			} catch (RuntimeException e) {
				// A runtime failure while sampling ends only this job, with UNSUPPORTED, and the
				// other jobs keep their turns.
				send(w.player, job, DiscoveryPayloads.State.UNSUPPORTED, 0, 0);
				finished = true;
			}
			if (finished) {
				jobs.remove(w.id);
				work.remove(slot);
			} else
				++turn;
		}
		// Every tenth tick that has pending jobs, each remaining job whose player is online gets a
		// SEARCHING update with its progress.
		if (ticks % 10 == 0)
			for (var entry : jobs.entrySet()) {
				ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
				if (p != null)
					send(p, entry.getValue(), DiscoveryPayloads.State.SEARCHING, 0, 0);
			}
	}

	/**
	 * start is taken when the job is accepted, so the 30-second timeout also counts ticks in which
	 * the job got no budget.
	 */
	private static final class Job {
		final DiscoveryPayloads.SearchRequest request;
		final BiomeSearchPlan plan;
		final long start = System.nanoTime();

		Job(DiscoveryPayloads.SearchRequest r, int radius) {
			request = r;
			plan = new BiomeSearchPlan(radius);
		}
	}

	/**
	 * One tick's snapshot of a job with its player, level and resolver, so these are looked up
	 * once per tick rather than once per sample.
	 */
	private record Work(UUID id, ServerPlayer player, Job job, ServerLevel level, BiomeResolver resolver) {
	}
}
