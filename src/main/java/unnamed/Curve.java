package unnamed;

import java.awt.Point;

/**
 * A quadratic curve or a straight line in screen coordinates, stored top to bottom.
 */
class Curve {
	/**
	 * The start point.
	 */
	int x0, y0;

	/**
	 * The control point.
	 */
	int cx, cy;

	/**
	 * The end point.
	 */
	int x1, y1;

	/**
	 * Whether this is a straight line.
	 */
	boolean straight;

	/**
	 * Makes this the straight line between the two points.
	 */
	final void setLine(Point p1, Point p2) {
		x0 = p1.x;
		y0 = p1.y;
		x1 = p2.x;
		y1 = p2.y;
		straight = true;
	}

	/**
	 * Returns 1 where the curve crosses the row of the point left of the point, else 0. The row must lie within
	 * the curve; a curve is halved until it lies wholly on one side (depth counts the halvings, 0 at the call).
	 */
	final int crossingsLeftOf(Point point, int depth) {
		// A straight piece, a piece halved 16 times or one at most 1 high is taken as its chord.
		if (!straight && depth < 16 && y1 - y0 > 1) {
			// A quadratic stays within the triangle of its three points, so a triangle wholly to
			// one side settles the answer.
			if (Math.max(x0, Math.max(cx, x1)) < point.x)
				return 1;
			if (Math.min(x0, Math.min(cx, x1)) >= point.x)
				return 0;
			// The point at t = 1/2. The two halves below have control points at the midpoints of
			// each side.
			int mx = (x0 + 2 * cx + x1) / 4;
			int my = (y0 + 2 * cy + y1) / 4;
			if (point.y < my)
				return piece(x0, y0, (x0 + cx) / 2, (y0 + cy) / 2, mx, my).crossingsLeftOf(point, depth + 1);
			return piece(mx, my, (cx + x1) / 2, (cy + y1) / 2, x1, y1).crossingsLeftOf(point, depth + 1);
		}
		// The long product keeps the x difference times the y offset from overflowing int.
		long x = x0 + (long) (x1 - x0) * (point.y - y0) / (y1 - y0);
		return x < point.x ? 1 : 0;
	}

	/**
	 * A curve from (x0, y0) over (cx, cy) to (x1, y1).
	 */
	private static Curve piece(int x0, int y0, int cx, int cy, int x1, int y1) {
		Curve curve = new Curve();
		curve.x0 = x0;
		curve.y0 = y0;
		curve.cx = cx;
		curve.cy = cy;
		curve.x1 = x1;
		curve.y1 = y1;
		return curve;
	}
}
