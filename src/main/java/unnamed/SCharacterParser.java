package unnamed;

import java.awt.Point;

/**
 * Turns the records of a shape or of a font glyph into the edges of the object that shows it.
 */
final class SCharacterParser extends SParser {
	/**
	 * The object whose edges receive the new edges.
	 */
	SObject object;

	/**
	 * Set for a font glyph, whose edges fill by the winding rule.
	 */
	boolean glyph;

	/**
	 * The number of fills.
	 */
	int fillCount;

	/**
	 * The fills, index 1..fillCount.
	 */
	RColor[] fills;

	private final ScriptPlayer player;
	private final Matrix transform;
	private final ColorTransform colorTransform;

	/**
	 * The line colors, index 1 on, and the half of each line's width in screen units.
	 */
	private RColor[] lines;
	private double[] halfWidths;

	SCharacterParser(ScriptPlayer player, int offset, Matrix transform, ColorTransform colorTransform) {
		this.player = player;
		this.data = player.data;
		this.pos = offset;
		this.transform = transform;
		this.colorTransform = colorTransform;
	}

	/**
	 * Builds the edges.
	 *
	 * @param styles true to read the shape's fill and line styles first; false for a glyph, whose fills the caller
	 *               has set
	 */
	void buildEdges(boolean styles) {
		DisplayList list = object.list;
		// Fill ids put the object id in the high 16 bits and the style index in the low bits. Line
		// ids come after the fills: for object 3 with 2 fills, the first line is 0x30003.
		int id = object.id << 16;
		if (styles) {
			fillCount = data[pos++] & 0xff;
			// Index 0 stays unused, since style index 0 means no fill.
			fills = new RColor[fillCount + 1];
			for (int k = 1; k <= fillCount; k++)
				fills[k] = styled(readFill(list), id + k);
			int count = data[pos++] & 0xff;
			lines = new RColor[count + 1];
			halfWidths = new double[count + 1];
			// The square root of the determinant is the transform's mean scale. Widths have a
			// floor of 4 subpixels in anti-aliased mode and 1 pixel otherwise. For example, width
			// 20 at scale 0.05 gives 1, raised to 4 in anti-aliased mode, so the half width is 2.
			double scale = Math.sqrt(Math.abs((double) transform.a * transform.d - (double) transform.b * transform.c)) /
				0x10000;
			for (int k = 1; k <= count; k++) {
				int width = readU16();
				lines[k] = styled(new RColor(list, readRgb()), id + fillCount + k);
				halfWidths[k] = Math.max(width * scale, list.highRes ? 4 : 1) / 2;
			}
		}

		// The bit reader is reset so the edge records start at a whole byte.
		bitCount = 0;
		bitBuf = 0;
		int fillBits = readBits(4);
		int lineBits = readBits(4);
		int x = 0, y = 0;
		RColor fill0 = null, fill1 = null;
		int line = 0;
		for (; ; ) {
			if (readBits(1) == 0) {
				int flags = readBits(5);
				// A style change record with no flags ends the shape.
				if (flags == 0)
					break;
				if ((flags & 1) != 0) {
					int n = readBits(5);
					// A move is absolute, while edge deltas are relative to the current point.
					x = readSignedBits(n);
					y = readSignedBits(n);
				}
				if ((flags & 2) != 0)
					fill0 = fill(readBits(fillBits));
				if ((flags & 4) != 0)
					fill1 = fill(readBits(fillBits));
				if ((flags & 8) != 0)
					line = readBits(lineBits);
				continue;
			}

			/*
			 * An edge: a curve gives its control point relative to the current point, then its end point relative to
			 * the control point.
			 */
			boolean straight = readBits(1) != 0;
			// The stored width is 2 less than the real one.
			int n = readBits(4) + 2;
			Point start = new Point(x, y);
			if (straight) {
				// One flag chooses a general line; otherwise a second flag chooses vertical over
				// horizontal.
				if (readBits(1) != 0) {
					x += readSignedBits(n);
					y += readSignedBits(n);
				} else if (readBits(1) != 0)
					y += readSignedBits(n);
				else
					x += readSignedBits(n);
			} else {
				x += readSignedBits(n);
				y += readSignedBits(n);
			}
			// For a straight edge the control point is the end point.
			Point control = new Point(x, y);
			if (!straight) {
				x += readSignedBits(n);
				y += readSignedBits(n);
			}
			// The points are new each time, because edge transforms them in place.
			edge(straight, start, control, new Point(x, y), fill0, fill1, line);
		}
	}

	/**
	 * Numbers a new fill and applies the object's color transformation to it.
	 */
	private RColor styled(RColor color, int id) {
		if (color != null) {
			color.id = id;
			if (colorTransform != null)
				colorTransform.apply(color);
		}
		return color;
	}

	/**
	 * The fill of a style index, or null for none.
	 */
	private RColor fill(int index) {
		return index > 0 && index <= fillCount ? fills[index] : null;
	}

	/**
	 * Reads a fill style.
	 */
	private RColor readFill(DisplayList list) {
		int type = data[pos++] & 0xff;
		switch (type) {
		case 0x00:
			return new RColor(list, readRgb());
		case 0x10:
		case 0x12:
			Matrix matrix = readMatrix();
			int count = data[pos++] & 0xff;
			int[] colors = new int[count];
			int[] ratios = new int[count];
			for (int k = 0; k < count; k++) {
				ratios[k] = data[pos++] & 0xff;
				colors[k] = readRgb();
			}
			return new RColor(list, type, count, colors, ratios, matrix, transform);
		case 0x40:
		case 0x41:
			SCharacter bits = player.FindCharacter(readU16());
			matrix = readMatrix();
			// A missing or non-bitmap character gives null, which reads as no fill.
			if (bits == null || !(bits.content instanceof Bitmap))
				return null;
			RColor color = new RColor(list, 0);
			color.fillType = type;
			color.bitmap = (Bitmap) bits.content;
			// Smoothing is only done in anti-aliased mode.
			color.smooth = type == 0x41 && list.highRes;

			/*
			 * Map screen pixels to bitmap pixels, both 16.16; in anti-aliased mode the transformation gives
			 * subpixels, 4 to a pixel.
			 */
			Matrix pixels = new Matrix();
			if (list.highRes)
				pixels.a = pixels.d = 0x4000;
			// The chain is bitmap, then shape, then screen, then pixels. Scaling by 0x4000 (0.25)
			// turns subpixels into pixels.
			matrix = Matrix.concat(matrix, Matrix.concat(transform, pixels));
			// The translation is shifted into 16.16 to match the x << 16 points that fillSpan
			// feeds in. The inverse then gives 16.16 bitmap coordinates.
			matrix.tx <<= 16;
			matrix.ty <<= 16;
			color.bitmapMatrix = matrix.invert();
			return color;
		default:
			return null;
		}
	}

	/**
	 * Adds the edges of one segment from p0 over c to p1 (shape coordinates) for its fills and line.
	 */
	private void edge(boolean straight, Point p0, Point c, Point p1, RColor fill0, RColor fill1, int line) {
		transform.apply(p0);
		transform.apply(c);
		transform.apply(p1);
		// A glyph edge fills by the winding rule with whichever fill it has.
		if (glyph) {
			RColor color = fill0 != null ? fill0 : fill1;
			if (color != null)
				curve(straight, p0, c, p1, 2, color, null);
		} else if (fill0 != null && fill1 != null)
			curve(straight, p0, c, p1, 0, fill0, fill1);
		else if (fill0 != null || fill1 != null)
			curve(straight, p0, c, p1, 1, fill0 != null ? fill0 : fill1, null);

		if (lines != null && line > 0 && line < lines.length) {
			/*
			 * Draw the line as bands along a few straight pieces of the segment.
			 */
			int pieces = straight ? 1 : 8;
			double x0 = p0.x, y0 = p0.y;
			for (int k = 1; k <= pieces; k++) {
				double t = (double) k / pieces;
				double x1 = (1 - t) * (1 - t) * p0.x + 2 * t * (1 - t) * c.x + t * t * p1.x;
				double y1 = (1 - t) * (1 - t) * p0.y + 2 * t * (1 - t) * c.y + t * t * p1.y;
				band(x0, y0, x1, y1, lines[line], halfWidths[line]);
				x0 = x1;
				y0 = y1;
			}
		}
	}

	/**
	 * Adds a curve, split where it turns in y so that each piece runs one way.
	 */
	private void curve(boolean straight, Point p0, Point c, Point p1, int kind, RColor left, RColor right) {
		// The curve turns in y at t = numerator / denominator. It is split only when t lies
		// between 0 and 1. For example, y values 0, 10, 0 give t = -10 / -20 = 0.5.
		int denominator = p0.y - 2 * c.y + p1.y;
		int numerator = p0.y - c.y;
		if (!straight && denominator != 0 && (numerator > 0 ? numerator < denominator : numerator > denominator)) {
			double t = (double) numerator / denominator;
			Point c0 = new Point((int) Math.round(p0.x + (c.x - p0.x) * t), 0);
			Point c1 = new Point((int) Math.round(c.x + (p1.x - c.x) * t), 0);
			Point m = new Point((int) Math.round(c0.x + (c1.x - c0.x) * t),
				(int) Math.round(p0.y + (c.y - p0.y) * t));
			// At the turn both control points share the split point's y, so each half runs one way
			// in y.
			c0.y = c1.y = m.y;
			add(false, p0, c0, m, kind, left, right);
			add(false, m, c1, p1, kind, left, right);
		} else
			add(straight, p0, c, p1, kind, left, right);
	}

	/**
	 * Adds a band of the given half width along a straight piece, filled by the winding rule.
	 */
	private void band(double x0, double y0, double x1, double y1, RColor color, double halfWidth) {
		double dx = x1 - x0, dy = y1 - y0;
		double length = Math.sqrt(dx * dx + dy * dy);
		if (length == 0)
			return;
		// The direction is scaled to the half width, and the ends are pushed out by it so that
		// neighboring bands overlap at the joints.
		dx = dx * halfWidth / length;
		dy = dy * halfWidth / length;
		x0 -= dx;
		y0 -= dy;
		x1 += dx;
		y1 += dy;
		// (-dy, dx) is perpendicular to the piece. The corners go around in order so that the four
		// sides close a winding loop.
		Point[] corners = {
			new Point((int) Math.round(x0 - dy), (int) Math.round(y0 + dx)),
			new Point((int) Math.round(x1 - dy), (int) Math.round(y1 + dx)),
			new Point((int) Math.round(x1 + dy), (int) Math.round(y1 - dx)),
			new Point((int) Math.round(x0 + dy), (int) Math.round(y0 - dx))
		};
		for (int k = 0; k < 4; k++)
			add(true, corners[k], null, corners[(k + 1) % 4], 2, color, null);
	}

	/**
	 * Links one edge running one way in y onto the object, stored top to bottom; one with no height is dropped.
	 */
	private void add(boolean straight, Point p0, Point c, Point p1, int kind, RColor left, RColor right) {
		// An edge with no height crosses no row.
		if (p0.y == p1.y)
			return;
		REdge edge = new REdge();
		edge.straight = straight;
		edge.kind = kind;
		edge.leftColor = left;
		edge.rightColor = right;
		// Edges are stored top to bottom; step -1 records that this one ran upward, for the
		// winding count.
		if (p0.y > p1.y) {
			Point swap = p0;
			p0 = p1;
			p1 = swap;
			edge.step = -1;
		}
		edge.x0 = p0.x;
		edge.y0 = p0.y;
		if (c != null) {
			edge.cx = c.x;
			edge.cy = c.y;
		}
		edge.x1 = p1.x;
		edge.y1 = p1.y;
		// Edges are prepended, so the list runs newest first.
		edge.nextEdge = object.edges;
		object.edges = edge;
	}
}
