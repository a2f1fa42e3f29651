/*
 * Computes a nanosecond time budget per tick for sampling work, aiming to keep total tick time
 * under 76% of the tick period. Non-finite input or a non-positive period gives a fixed 100 µs
 * budget.
 */
package de.quavarix.jmqol.map;

public final class SamplingBudget {
	private SamplingBudget() {}
	/** Half of the headroom below 76% of the tick period, capped at a quarter tick and 12 ms. */
	public static long nanos(double observedTickNanos, long tickPeriodNanos) {
		if (!Double.isFinite(observedTickNanos) || tickPeriodNanos <= 0) return 100_000L;
		long ceiling = Math.max(1L, Math.min(12_000_000L, tickPeriodNanos / 4));
		long floor = Math.min(1_000_000L, ceiling);
		double remaining = (0.76D * tickPeriodNanos - Math.max(0D, observedTickNanos)) / 2D;
		// E.g. a 50 ms period with a 20 ms observed tick: the ceiling is 12 ms, (38 - 20) / 2 = 9
		// ms, so the budget is 9 ms.
		return Math.max(floor, Math.min(ceiling, (long) remaining));
	}
	/** Discounts the caller's own work from the observed tick time unless the tick already takes 90% of its period. */
	public static long nanos(double observed, long period, double ownWorkNanos, int intensity) {
		if (!Double.isFinite(observed) || !Double.isFinite(ownWorkNanos) || period <= 0) return 100_000L;
		double external = observed >= period * 0.90D ? observed : Math.max(0D, observed - Math.max(0D, ownWorkNanos));
		long ceiling = Math.max(1L, Math.min((long) (period * 0.48D),
				6_000_000L * Math.max(1, Math.min(4, intensity))));
		long floor = Math.min(1_000_000L, ceiling);
		// E.g. period 50 ms, observed 30 ms, own work 10 ms: external 20 ms gives (38 - 20) * 0.75
		// = 13.5 ms, cut to 12 ms at intensity 2.
		return Math.max(floor, Math.min(ceiling, (long) ((period * 0.76D - external) * 0.75D)));
	}
}
