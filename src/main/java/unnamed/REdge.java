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
		if (current.Ô) {
			/*
			 * Calculate Cartesian increments for the upcoming advance() calls.
			 */
			current.dx = ((current.Ò - current.Î) << 16) / (current.Ó - current.Ï);

			/*
			 * Return to the original position and advance as required.
			 */
			current.xl = current.Î << 16;
			int fixedSteps = y - current.Ï;
			if (fixedSteps != 0)
				current.xl += current.dx * fixedSteps;
			current.x = (current.xl + 0x8000) >> 16;
		} else {
			/*
			 * Compute parametric forward differences for the quadratic Bezier curve.
			 */
			int a = current.Î - 2 * current.Ð + current.Ò;
			int b = 2 * current.Ð - 2 * current.Î;
			int c = current.Ï - 2 * current.Ñ + current.Ó;
			int d = 2 * current.Ñ - 2 * current.Ï;
			current.steps = 2 * (current.Ó - current.Ï);
			int e = 16777216 / current.steps;
			int f = (int) ((long) e * e >> 24);
			current.dx = e * b;
			current.ddx = 2 * a * f;
			current.dy = e * d;
			current.ddy = 2 * c * f;

			/*
			 * Return back to the original position and advance to the first point.
			 */
			current.xl = current.Î << 16;
			current.yl = current.Ï << 16;
			current.x = current.Î;
			if (y > current.Ï)
				advance(y);
		}
	}

	final void advance(int y) {
		REdge current = this;

		/*
		 * Is this line straight, without the need for iterative subdivisions?
		 */
		if (current.Ô) {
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
