package unnamed;

import java.awt.Point;

/**
 * A rectangle; all four limits are Integer.MIN_VALUE when it is empty.
 */
final class Rect {
	/**
	 * Every check tests only xmin, so a real rectangle must never have xmin equal to
	 * Integer.MIN_VALUE.
	 */
	int xmin = Integer.MIN_VALUE;
	int ymin = Integer.MIN_VALUE;
	int xmax = Integer.MIN_VALUE;
	int ymax = Integer.MIN_VALUE;

	/**
	 * An empty rectangle.
	 */
	Rect() {
	}

	Rect(int xmin, int ymin, int xmax, int ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	Rect(Rect other) {
		this(other.xmin, other.ymin, other.xmax, other.ymax);
	}

	/**
	 * Grows this rectangle to cover the other one; an empty one adds nothing.
	 */
	void add(Rect other) {
		if (other.xmin == Integer.MIN_VALUE)
			return;
		// An empty rectangle takes the other's limits instead of mixing them with MIN_VALUE.
		if (xmin == Integer.MIN_VALUE) {
			xmin = other.xmin;
			ymin = other.ymin;
			xmax = other.xmax;
			ymax = other.ymax;
			return;
		}
		xmin = Math.min(xmin, other.xmin);
		ymin = Math.min(ymin, other.ymin);
		xmax = Math.max(xmax, other.xmax);
		ymax = Math.max(ymax, other.ymax);
	}

	/**
	 * Whether the point is inside.
	 */
	boolean contains(Point p) {
		// The limits are inclusive: a point on xmax or ymax is inside.
		return xmin != Integer.MIN_VALUE && xmin <= p.x && p.x <= xmax && ymin <= p.y && p.y <= ymax;
	}

	/**
	 * Whether the two rectangles overlap; an empty one overlaps nothing.
	 */
	boolean intersects(Rect other) {
		// Because the limits are inclusive, rectangles that only touch overlap.
		return xmin != Integer.MIN_VALUE && other.xmin != Integer.MIN_VALUE &&
			xmin <= other.xmax && other.xmin <= xmax && ymin <= other.ymax && other.ymin <= ymax;
	}
}
