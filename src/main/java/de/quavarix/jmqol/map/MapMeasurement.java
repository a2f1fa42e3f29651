/*
 * Holds a measuring path of up to 32 integer points in one dimension, with optional closing, guide
 * overlays, radius, speed, portal ratio and units. Each setter validates its input and returns
 * early when nothing changes, so revision counters only advance on real changes. Derived values
 * such as length, travel time, area, bearing, chunk bounds, portal links and circle rings are
 * computed on demand from the current points. Setting a different dimension wipes the path first,
 * and add refuses points until a dimension is set.
 */
package de.quavarix.jmqol.map;

import java.util.HashSet;
import java.util.Objects;

public final class MapMeasurement {
	public record Point(int x, int z) {
		public Point {
			// The cast to long keeps Math.abs from staying negative for Integer.MIN_VALUE, and the
			// limit keeps all later long cross products far from overflow.
			if (Math.abs((long) x) >= TileKey.WORLD_LIMIT
					|| Math.abs((long) z) >= TileKey.WORLD_LIMIT) throw new IllegalArgumentException("Point outside map limits");
		}
	}
	public enum Units {
		BLOCKS, METRIC;
	}
	public enum Guide {
		OFF, CIRCLE, CHUNK, PORTAL;
	}
	public enum Target {
		START, END, MIDPOINT;
	}
	public record ExactPoint(double x, double z) {}
	public ExactPoint target(Target target) {
		// MIDPOINT is the midpoint of the last segment, not of the whole path; with one point,
		// START and END are both that point.
		if (points.isEmpty() || target == Target.MIDPOINT && points.size() < 2) return null;
		Point end = points.getLast();
		Point start = target == Target.MIDPOINT ? points.get(points.size() - 2) : points.getFirst();
		return switch (target) {
			case START -> new ExactPoint(start.x(), start.z());
			case END -> new ExactPoint(end.x(), end.z());
			case MIDPOINT -> new ExactPoint((start.x() + (double) end.x()) / 2D, (start.z() + (double) end.z()) / 2D);
		};
	}
	public double lastSegmentLength() { return points.size() < 2 ? 0D : distance(points.get(points.size() - 2), points.getLast()); }
	public double bearing() {
		if (points.size() < 2) return Double.NaN;
		Point a = points.get(points.size() - 2), b = points.getLast();
		// Degrees clockwise from the negative z axis: a step toward negative z gives 0, a step
		// toward positive x gives 90; the +360 and % 360 move the range to 0..360.
		return (Math.toDegrees(Math.atan2((double) b.x() - a.x(), (double) a.z() - b.z())) + 360) % 360;
	}
	public void guide(Guide value) {
		if (guide != Objects.requireNonNull(value)) {
			guide = value;
			changed();
		}
	}
	public record ChunkBounds(int minX, int minZ, int maxX, int maxZ) {}
	public static final int MAX_POINTS = 32;
	public static final int MAX_RADIUS = 2048;
	private final java.util.List<Point> points = new java.util.ArrayList<>();
	private String dimension = "";
	private boolean closed;
	private Guide guide = Guide.OFF;
	private int radius = 64;
	private double speed = 5.0D;
	private double portalRatio = PortalLink.DEFAULT_RATIO;
	private Units units = Units.BLOCKS;
	/**
	 * revision advances on every change, while geometry only advances on changes that alter drawn
	 * shapes; speed and units bump revision alone.
	 */
	private long revision;
	private long geometry;
	private void changed() {
		revision++;
		geometry++;
	}
	public java.util.List<Point> points() { return java.util.List.copyOf(points); }
	public String dimension() { return dimension; }
	public boolean closed() { return closed; }
	public boolean circleEnabled() { return guide == Guide.CIRCLE; }
	public Guide guide() { return guide; }
	public void nextGuide() {
		guide = Guide.values()[(guide.ordinal() + 1) % Guide.values().length];
		changed();
	}
	public ChunkBounds chunkBounds() {
		Point centre = center();
		if (centre == null) return null;
		// floorDiv rounds toward negative infinity, so x = -1 lands in the chunk from -16 to 0,
		// not 0 to 16.
		int minX = Math.floorDiv(centre.x(), 16) * 16;
		int minZ = Math.floorDiv(centre.z(), 16) * 16;
		return new ChunkBounds(minX, minZ, minX + 16, minZ + 16);
	}
	public PortalLink.Link portalLink() {
		Point centre = center();
		return guide == Guide.PORTAL && centre != null ? PortalLink.of(dimension, centre.x(), centre.z(), portalRatio) : null;
	}
	public double portalRatio() { return portalRatio; }
	public void portalRatio(double value) {
		if (!Double.isFinite(value) || value <= 0D) throw new IllegalArgumentException("Invalid portal ratio");
		if (portalRatio != value) {
			portalRatio = value;
			changed();
		}
	}
	public int radius() { return radius; }
	public double speed() { return speed; }
	public Units units() { return units; }
	public long revision() { return revision; }
	public long geometryRevision() { return geometry; }
	public Point center() { return points.isEmpty() ? null : points.getLast(); }
	public void dimension(String id) {
		if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid dimension");
		if (!dimension.equals(id)) {
			// Clears points and guide before switching, so coordinates from one dimension never
			// mix with another.
			clear();
			dimension = id;
			changed();
		}
	}
	public boolean add(Point point) {
		Objects.requireNonNull(point);
		// Rejects a repeat of the last point so no zero-length segment is added; rejected calls
		// leave the revision unchanged.
		if (dimension.isEmpty() || points.size() >= MAX_POINTS || point.equals(center())) return false;
		points.add(point);
		changed();
		return true;
	}
	public void undo() {
		if (points.isEmpty()) return;
		points.removeLast();
		// A closed path needs at least three points, so undoing below three also reopens it.
		if (points.size() < 3) closed = false;
		changed();
	}
	public void clear() {
		// Returns early when there is nothing to reset so the revision stays unchanged; radius,
		// speed, units and portal ratio are kept.
		if (points.isEmpty() && !closed && guide == Guide.OFF) return;
		points.clear();
		closed = false;
		guide = Guide.OFF;
		changed();
	}
	public void closed(boolean value) {
		// Closing with fewer than three points is silently treated as open.
		boolean next = value && points.size() >= 3;
		if (closed == next) return;
		closed = next;
		changed();
	}
	public void circle(boolean value) {
		guide(value ? Guide.CIRCLE : Guide.OFF);
	}
	public void radius(int value) {
		if (value < 1 || value > MAX_RADIUS) throw new IllegalArgumentException("Radius must be 1.." + MAX_RADIUS);
		if (radius == value) return;
		radius = value;
		changed();
	}
	public void speed(double value) {
		if (!Double.isFinite(value) || value < 0.1D || value > 1000D) throw new IllegalArgumentException("Speed must be 0.1..1000");
		if (speed == value) return;
		speed = value;
		revision++;
	}
	public void units(Units value) {
		if (units == Objects.requireNonNull(value)) return;
		units = value;
		revision++;
	}
	public double length() {
		double result = 0D;
		for (int i = 1; i < points.size(); i++) result += distance(points.get(i - 1), points.get(i));
		// The closing segment from the last point back to the first counts only when closed.
		if (closed) result += distance(points.getLast(), points.getFirst());
		return result;
	}
	public double seconds() { return length() / speed; }
	public double area() {
		if (!closed || !simple()) return Double.NaN;
		long sum = 0L;
		Point origin = points.getFirst();
		// Shoelace formula as a fan of triangles from the first point; sum is twice the signed
		// area, e.g. square (0,0),(10,0),(10,10),(0,10) gives 100 + 100 = 200, so area 100.
		for (int i = 1; i < points.size() - 1; i++) sum += cross(origin, points.get(i), points.get(i + 1));
		return sum == 0L ? Double.NaN : Math.abs(sum) / 2D;
	}
	public boolean simple() {
		int n = points.size();
		// Duplicate points make the polygon non-simple straight away.
		if (n < 3 || new HashSet<>(points).size() != n) return false;
		for (int i = 0; i < n; i++) {
			Point a = points.get(i), b = points.get((i + 1) % n), c = points.get((i + 2) % n);
			// b collinear with a and c while a and c lie on the same side of b means the outline
			// doubles back over itself at b.
			if (cross(a, b, c) == 0L && dot(b, a, c) > 0L) return false;
			// Skips the pairs of edges that share a vertex (consecutive edges and the first with
			// the last), which always touch at their common point.
			for (int j = i + 1; j < n; j++) if (j != i + 1 && !(i == 0 && j == n - 1) && intersects(a, b, points.get(j), points.get((j + 1) % n))) return false;
		}
		return true;
	}
	public boolean circleFits() {
		Point centre = center();
		return centre != null && Math.abs((long) centre.x()) + radius < TileKey.WORLD_LIMIT
				&& Math.abs((long) centre.z()) + radius < TileKey.WORLD_LIMIT;
	}
	public java.util.List<Point> circlePoints() {
		if (!circleEnabled() || !circleFits()) return java.util.List.of();
		// Point count grows with the square root of the radius, is rounded down to a multiple of
		// four, and is kept within 16..256; e.g. radius 64 gives ceil(35.5) = 36, then 39 / 4 * 4
		// = 36.
		int count = Math.max(16, Math.min(256, ((int) Math.ceil(Math.PI * Math.sqrt(2D * radius)) + 3) / 4 * 4));
		java.util.List<Point> ring = new java.util.ArrayList<>();
		Point centre = center();
		for (int i = 0; i < count; i++) {
			double angle = 2D * Math.PI * i / count;
			Point p = new Point(centre.x() + (int) Math.round(radius * Math.cos(angle)), centre.z() + (int) Math.round(radius * Math.sin(angle)));
			// At small radii rounding can map neighbouring angles to the same block, so
			// consecutive duplicates are skipped.
			if (ring.isEmpty() || !ring.getLast().equals(p)) ring.add(p);
		}
		// Drops a final point equal to the first so the ring does not repeat its start.
		if (ring.size() > 1 && ring.getFirst().equals(ring.getLast())) ring.removeLast();
		return java.util.List.copyOf(ring);
	}
	private static double distance(Point a, Point b) { return Math.hypot((double) a.x() - b.x(), (double) a.z() - b.z()); }
	private static long cross(Point a, Point b, Point c) { return ((long) b.x() - a.x()) * ((long) c.z() - a.z()) - ((long) b.z() - a.z()) * ((long) c.x() - a.x()); }
	private static long dot(Point origin, Point a, Point b) { return ((long) a.x() - origin.x()) * ((long) b.x() - origin.x()) + ((long) a.z() - origin.z()) * ((long) b.z() - origin.z()); }
	private static boolean on(Point a, Point b, Point p) { return p.x() >= Math.min(a.x(), b.x()) && p.x() <= Math.max(a.x(), b.x()) && p.z() >= Math.min(a.z(), b.z()) && p.z() <= Math.max(a.z(), b.z()); }
	private static boolean intersects(Point a, Point b, Point c, Point d) {
		long abC = cross(a, b, c), abD = cross(a, b, d), cdA = cross(c, d, a), cdB = cross(c, d, b);
		// Collinear cases count as touching when the endpoint lies within the other segment's
		// bounding box; otherwise the segments must straddle each other strictly.
		if ((abC == 0L && on(a, b, c)) || (abD == 0L && on(a, b, d)) || (cdA == 0L && on(c, d, a)) || (cdB == 0L && on(c, d, b))) return true;
		return Long.signum(abC) * Long.signum(abD) < 0 && Long.signum(cdA) * Long.signum(cdB) < 0;
	}
}
