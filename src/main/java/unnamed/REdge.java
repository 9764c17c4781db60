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
		/*
		 * Is this plot a regular line?
		 */
		if (straight) {
			/*
			 * Calculate Cartesian increments for the upcoming advance() calls.
			 */
			dx = ((x1 - x0) << 16) / (y1 - y0);

			/*
			 * Return to the original position and advance as required.
			 */
			xl = x0 << 16;
			// Jumps straight to scanline y, so an edge can start below y0 without stepping.
			int fixedSteps = y - y0;
			if (fixedSteps != 0)
				xl += dx * fixedSteps;
			x = (xl + 0x8000) >> 16;
		} else {
			/*
			 * Compute parametric forward differences for the quadratic Bezier curve.
			 */
			int a = x0 - 2 * cx + x1;
			int b = 2 * cx - 2 * x0;
			int c = y0 - 2 * cy + y1;
			int d = 2 * cy - 2 * y0;
			// Two curve steps per scanline. e is the parameter step with 24 fraction bits, and f
			// is its square.
			steps = 2 * (y1 - y0);
			int e = 16777216 / steps;
			int f = (int) ((long) e * e >> 24);
			dx = e * b;
			ddx = 2 * a * f;
			dy = e * d;
			ddy = 2 * c * f;

			/*
			 * Return back to the original position and advance to the first point.
			 */
			xl = x0 << 16;
			yl = y0 << 16;
			x = x0;
			if (y > y0)
				advance(y);
		}
	}

	final void advance(int y) {

		/*
		 * Is this line straight, without the need for iterative subdivisions?
		 */
		if (straight) {
			// Adds one scanline's step, so the caller must advance once per scanline; y is ignored
			// here.
			xl += dx;
			x = (xl + 0x8000) >> 16;
		} else {
			int fixedY = y << 16;
			// The steps limit keeps rounding error from running past the end point.
			while (yl < fixedY && steps >= 0) {
				/*
				 * Compute a parabolic subdivision and immediately follow the new position.
				 */
				yl += dy >> 8;
				dy += ddy;
				xl += dx >> 8;
				dx += ddx;
				steps -= 1;
			}
			x = (xl + 0x8000) >> 16;
		}
	}

	REdge() {
	}
}
