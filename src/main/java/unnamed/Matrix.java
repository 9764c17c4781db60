package unnamed;

import java.awt.Point;

/**
 * An affine transformation: x' = a * x + c * y + tx, y' = b * x + d * y + ty, with a, b, c and d in 16.16
 * fixed point.
 */
final class Matrix {
	int a = 0x10000;
	int b;
	int c;
	int d = 0x10000;
	int tx;
	int ty;

	/**
	 * The identity.
	 */
	Matrix() {
	}

	Matrix(Matrix other) {
		a = other.a;
		b = other.b;
		c = other.c;
		d = other.d;
		tx = other.tx;
		ty = other.ty;
	}

	/**
	 * The product that applies m1 first, then m2.
	 */
	static Matrix concat(Matrix m1, Matrix m2) {
		Matrix m = new Matrix();
		// The translation is in whole units, not 16.16, so m2.tx is added unscaled.
		m.a = fix((long) m2.a * m1.a + (long) m2.c * m1.b);
		m.b = fix((long) m2.b * m1.a + (long) m2.d * m1.b);
		m.c = fix((long) m2.a * m1.c + (long) m2.c * m1.d);
		m.d = fix((long) m2.b * m1.c + (long) m2.d * m1.d);
		m.tx = fix((long) m2.a * m1.tx + (long) m2.c * m1.ty) + m2.tx;
		m.ty = fix((long) m2.b * m1.tx + (long) m2.d * m1.ty) + m2.ty;
		return m;
	}

	/**
	 * Rounds a product of two 16.16 numbers back to 16.16.
	 */
	private static int fix(long product) {
		// Adding 0x8000 rounds to nearest. For example, 1.5 times 1.0 is 0x18000 * 0x10000 shifted
		// back, giving 0x18000.
		return (int) ((product + 0x8000) >> 16);
	}

	/**
	 * The inverse, as a new matrix; a matrix that cannot be inverted gives one that maps everything to the origin.
	 */
	Matrix invert() {
		Matrix m = new Matrix();
		long det = (long) a * d - (long) b * c;
		if (det == 0) {
			// b, c, tx and ty are already 0.
			m.a = m.d = 0;
			return m;
		}
		// det has 32 fraction bits, so shifting by 32 before dividing leaves 16.16. For the
		// identity, (0x10000 << 32) / 2^32 gives 0x10000.
		m.a = (int) (((long) d << 32) / det);
		m.b = (int) (-((long) b << 32) / det);
		m.c = (int) (-((long) c << 32) / det);
		m.d = (int) (((long) a << 32) / det);
		// The inverse translation is the old one mapped through the inverse linear part, negated.
		m.tx = -fix((long) m.a * tx + (long) m.c * ty);
		m.ty = -fix((long) m.b * tx + (long) m.d * ty);
		return m;
	}

	/**
	 * Transforms the point in place.
	 */
	void apply(Point p) {
		int x = p.x;
		p.x = fix((long) a * x + (long) c * p.y) + tx;
		p.y = fix((long) b * x + (long) d * p.y) + ty;
	}

	/**
	 * The bounding rectangle of the transformed rectangle; an empty one stays empty.
	 */
	Rect apply(Rect r) {
		Rect result = new Rect();
		// Emptiness is judged by xmin alone.
		if (r.xmin == Integer.MIN_VALUE)
			return result;
		for (int k = 0; k < 4; k++) {
			// Bit 0 of k picks the x limit and bit 1 the y limit, covering all four corners.
			Point p = new Point((k & 1) == 0 ? r.xmin : r.xmax, (k & 2) == 0 ? r.ymin : r.ymax);
			apply(p);
			result.add(new Rect(p.x, p.y, p.x, p.y));
		}
		return result;
	}

	/**
	 * The length of the vector (x, y), without overflow.
	 */
	static int length(int x, int y) {
		// Squares are taken in double because int would overflow beyond about 46341.
		return (int) Math.sqrt((double) x * x + (double) y * y);
	}
}
