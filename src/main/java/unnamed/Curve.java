package unnamed;

import java.awt.Point;

/**
 * A quadratic curve or a straight line in screen coordinates, stored top to bottom.
 */
class Curve {
	/**
	 * The start point.
	 */
	int Î, Ï;

	/**
	 * The control point.
	 */
	int Ð, Ñ;

	/**
	 * The end point.
	 */
	int Ò, Ó;

	/**
	 * Whether this is a straight line.
	 */
	boolean Ô;

	/**
	 * Makes this the straight line between the two points.
	 */
	final void Î(Point p1, Point p2) {
		Î = p1.x;
		Ï = p1.y;
		Ò = p2.x;
		Ó = p2.y;
		Ô = true;
	}

	/**
	 * Returns 1 where the curve crosses the row of the point left of the point, else 0. The row must lie within
	 * the curve; a curve is halved until it lies wholly on one side (depth counts the halvings, 0 at the call).
	 */
	final int Ñ(Point point, int depth) {
		if (!Ô && depth < 16 && Ó - Ï > 1) {
			if (Math.max(Î, Math.max(Ð, Ò)) < point.x)
				return 1;
			if (Math.min(Î, Math.min(Ð, Ò)) >= point.x)
				return 0;
			int mx = (Î + 2 * Ð + Ò) / 4;
			int my = (Ï + 2 * Ñ + Ó) / 4;
			if (point.y < my)
				return piece(Î, Ï, (Î + Ð) / 2, (Ï + Ñ) / 2, mx, my).Ñ(point, depth + 1);
			return piece(mx, my, (Ð + Ò) / 2, (Ñ + Ó) / 2, Ò, Ó).Ñ(point, depth + 1);
		}
		long x = Î + (long) (Ò - Î) * (point.y - Ï) / (Ó - Ï);
		return x < point.x ? 1 : 0;
	}

	/**
	 * A curve from (x0, y0) over (cx, cy) to (x1, y1).
	 */
	private static Curve piece(int x0, int y0, int cx, int cy, int x1, int y1) {
		Curve curve = new Curve();
		curve.Î = x0;
		curve.Ï = y0;
		curve.Ð = cx;
		curve.Ñ = cy;
		curve.Ò = x1;
		curve.Ó = y1;
		return curve;
	}
}
