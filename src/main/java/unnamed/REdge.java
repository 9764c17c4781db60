package unnamed;

/**
 * Real-time processed boundary of an object.
 */
final class REdge extends Curve {
	int kind;

	/**
	 * The amount added to the left color's mark when this edge is crossed with the winding rule.
	 */
	int step = 1;

	/**
	 * A reference to the next edge in the list.
	 */
	REdge nextEdge;

	REdge prevEdge;

	/**
	 * The left color.
	 */
	RColor leftColor;

	/**
	 * The right color.
	 */
	RColor rightColor;

	/**
	 * Steps. For straight lines 'dx' is the X increment per scanline.
	 */
	int dx, dy;

	/**
	 * Forward differentials. Used for rapid plotting of curves.
	 */
	int ddx, ddy;

	/**
	 * The rounded current X coordinate. Always (xl + 0x8000) >> 16.
	 */
	int x;

	/**
	 * The raw current X coordinate. Has 16 bits after the fixed-point.
	 */
	int xl;

	/**
	 * The raw current Y coordinate, scaled by a factor of 256 relative to 'dy'.
	 */
	int yl;

	/**
	 * The number of subdivisions remaining before the curve lineation is complete.
	 */
	int steps;

	final void init(int y) {
		REdge current = this;
		/*
		 * Is this plot a regular line?
		 */
		if (current.straight) {
			/*
			 * Calculate Cartesian increments for the upcoming advance() calls.
			 */
			current.dx = ((current.x1 - current.x0) << 16) / (current.y1 - current.y0);

			/*
			 * Return to the original position and advance as required.
			 */
			current.xl = current.x0 << 16;
			int fixedSteps = y - current.y0;
			if (fixedSteps != 0)
				current.xl += current.dx * fixedSteps;
			current.x = (current.xl + 0x8000) >> 16;
		} else {
			/*
			 * Compute parametric forward differences for the quadratic Bezier curve.
			 */
			int a = current.x0 - 2 * current.cx + current.x1;
			int b = 2 * current.cx - 2 * current.x0;
			int c = current.y0 - 2 * current.cy + current.y1;
			int d = 2 * current.cy - 2 * current.y0;
			current.steps = 2 * (current.y1 - current.y0);
			int e = 16777216 / current.steps;
			int f = (int) ((long) e * e >> 24);
			current.dx = e * b;
			current.ddx = 2 * a * f;
			current.dy = e * d;
			current.ddy = 2 * c * f;

			/*
			 * Return back to the original position and advance to the first point.
			 */
			current.xl = current.x0 << 16;
			current.yl = current.y0 << 16;
			current.x = current.x0;
			if (y > current.y0)
				advance(y);
		}
	}

	final void advance(int y) {
		REdge current = this;

		/*
		 * Is this line straight, without the need for iterative subdivisions?
		 */
		if (current.straight) {
			current.xl += current.dx;
			current.x = (current.xl + 0x8000) >> 16;
		} else {
			int fixedY = y << 16;
			while (current.yl < fixedY && current.steps >= 0) {
				/*
				 * Compute a parabolic subdivision and immediately follow the new position.
				 */
				current.yl += current.dy >> 8;
				current.dy += current.ddy;
				current.xl += current.dx >> 8;
				current.dx += current.ddx;
				current.steps -= 1;
			}
			current.x = (current.xl + 0x8000) >> 16;
		}
	}

	REdge() {
	}
}
