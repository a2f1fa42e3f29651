/*
 * Holds ping limits and the pure rules for who receives a ping, whether a new ping repeats an
 * active one, and how a ping fades near expiry. TEAM delivery falls back to a team comparison in
 * which players without a team match only each other, and only when withoutTeams is set.
 */
package de.quavarix.jmqol.map;

public final class MapPings {
	public static final int MIN_SECONDS = 5, DEFAULT_SECONDS = 30, MAX_SECONDS = 2 * 60;
	public static final int MIN_COOLDOWN = 1, DEFAULT_COOLDOWN = 1, MAX_COOLDOWN = 10;
	public static final int MAX_TTL_TICKS = MAX_SECONDS * 20, LEGACY_TTL_TICKS = 10 * 60, CLEAR_RADIUS = 3;
	public static final long FADE_NANOS = 5_000_000_000L;
	public enum Audience { TEAM, ALL, PLAYER }
	private MapPings() {}
	/** Decides whether a recipient sees a ping sent to the given audience. */
	public static boolean receives(Audience audience, boolean self, String senderTeam, String recipientTeam, boolean withoutTeams, boolean personallyAddressed) {
		return switch (audience) {
			case TEAM -> receives(self, senderTeam, recipientTeam, withoutTeams);
			case ALL -> true;
			case PLAYER -> self || personallyAddressed;
		};
	}
	/** Same-team check; players without a team only receive from each other when withoutTeams is set. */
	public static boolean receives(boolean self, String senderTeam, String recipientTeam, boolean withoutTeams) {
		if (self) return true;
		if (senderTeam == null) return withoutTeams && recipientTeam == null;
		// A null recipient team never equals a non-null sender team, so teamless players miss team
		// pings from teamed players.
		return senderTeam.equals(recipientTeam);
	}
	public static boolean repeats(int activeX, int activeZ, int x, int z) {
		long dx = x - activeX, dz = z - activeZ;
		// Inclusive radius of three blocks: an offset of (2,2) gives 8 ≤ 9 and repeats, while
		// (3,1) gives 10 and does not.
		return dx * dx + dz * dz <= CLEAR_RADIUS * CLEAR_RADIUS;
	}
	/**
	 * Linear fade over the last five seconds: 2.5 s remaining gives 0.5, and anything over 5 s
	 * stays at 1.
	 */
	public static double fade(long remainingNanos) { return Math.clamp(remainingNanos / (double) FADE_NANOS, 0D, 1D); }
}
