package unnamed;

import java.awt.Point;

/**
 * Used to display characters. It links the character to its transformation and color transformation values and
 * participates in display lists.
 */
final class SObject {
	DisplayList list;
	SObject next;
	SCharacter character;
	int id;
	Matrix matrix;
	Matrix transform;
	Rect bounds;
	boolean visible;

	/**
	 * The button's current state: 0 none, 1 up, 2 over, 4 down.
	 */
	int state;

	/**
	 * Edges built for the object, or null if none were computed.
	 */
	REdge edges;

	/**
	 * Color transformations belonging to the object.
	 */
	ColorTransform colorTransform;

	/**
	 * Edges are built only once. Nothing is built after a read error.
	 */
	final void render() {
		ScriptPlayer player = character.player;
		if (edges != null || player.readError != 0)
			return;

		SParser parser;
		int i, j;
		switch (character.type) {
		case SCharacter.shapeChar:
			SCharacterParser shape = new SCharacterParser(player, character.dataOffset,
				transform, colorTransform);
			shape.object = this;
			shape.buildEdges(true);
			break;
		case SCharacter.textChar:
			/*
			 * Enumerate each group of glyph records.
			 */
			parser = new SParser();
			parser.data = player.data;
			parser.pos = character.dataOffset;
			// Glyphs are placed by the text matrix and then the object transform.
			Matrix offset = Matrix.concat(parser.readMatrix(), transform);

			/*
			 * Read the number of bits allocated to identify each glyph.
			 */
			int glyphBits = parser.data[parser.pos++] & 0xff;

			/*
			 * Read the number of bits allocated to identify each horizontal offset.
			 */
			int advanceBits = parser.data[parser.pos++] & 0xff;
			// Color ids for this object start at its id shifted left by 16 and increase by one per
			// color record.
			int id = this.id << 16;
			RColor color = null;
			int glyphRecords = 0;
			Matrix matrix = new Matrix();
			SCharacter font = null;
			for (; ; ) {
				if (glyphRecords == 0) {
					// A zero header byte ends the text. Fields must be read in this order: font,
					// color, x, y, height.
					int m = parser.data[parser.pos++] & 0xff;
					if (m == 0)
						break;

					if ((m & 8) != 0) {
						/*
						 * Look up the font character.
						 */
						font = player.FindCharacter(parser.readU16());
					}
					if ((m & 4) != 0) {
						color = new RColor(list, parser.readRgb());
						color.id = id++;
						if (colorTransform != null)
							colorTransform.apply(color);
					}
					if ((m & 1) != 0)
						matrix.tx = parser.readS16();
					if ((m & 2) != 0)
						matrix.ty = parser.readS16();
					if ((m & 8) != 0)
						matrix.a = matrix.d = parser.readU16() * 64;

					glyphRecords = parser.data[parser.pos++] & 0xff;
					// Glyph entries start on a byte boundary, so leftover bits are dropped.
					parser.bitCount = 0;
					parser.bitBuf = 0;
				}

				/*
				 * Read a group of bits associated with the glyph character data.
				 */
				int index = parser.readBits(glyphBits);
				int advance = parser.readSignedBits(advanceBits);

				if (font != null) {
					// The font begins with a table of 16-bit little-endian glyph offsets, relative
					// to its data offset.
					index = font.dataOffset + 2 * index;
					if (index >= 0 && index + 1 < player.data.length) {
						i = player.data[index++] & 0xff;
						j = player.data[index++] & 0xff;
						i = i | (j << 8);

						if (font.dataOffset + i < player.data.length) {
							/*
							 * Visualize the glyph.
							 */
							shape = new SCharacterParser(player, font.dataOffset + i,
								Matrix.concat(matrix, offset), colorTransform);
							shape.glyph = true;
							shape.object = this;
							// Only fill 1 is set, to the current text color; fill 0 stays null.
							shape.fillCount = 1;
							shape.fills = new RColor[2];
							shape.fills[1] = color;
							shape.buildEdges(false);
						}
					}
				}

				/*
				 * Go to the next glyph.
				 */
				matrix.tx += advance;
				glyphRecords--;
			}
			break;
		}
	}

	/**
	 * Performs object impact recognition by detecting whether the given point is within the object.
	 *
	 * @param point the point to test
	 */
	boolean hitTest(Point point) {

		/*
		 * Reject points outside the bounding rectangle of the object.
		 */
		if (bounds == null || !bounds.contains(point))
			return false;

		/*
		 * Make sure the object is drawn.
		 */
		render();

		/*
		 * Walk along the vertical edges.
		 */
		int count = 0;
		// Crossings mark colors. Kind 0 toggles both sides, kind 1 toggles only the left, and kind
		// 2 adds a winding step.
		for (REdge edge = edges; edge != null; edge = edge.nextEdge) {
			/*
			 * Take into account only such edges that contain 'y'.
			 */
			if (edge.y0 <= point.y && point.y < edge.y1) {
				/*
				 * Find out if the horizontal line intersects the edge.
				 */
				if (edge.crossingsLeftOf(point, 0) > 0) {
					count = 1;
					switch (edge.kind) {
					case 0:
						edge.leftColor.mark = edge.leftColor.mark ^ 1;
						edge.rightColor.mark = edge.rightColor.mark ^ 1;
						break;
					case 1:
						edge.leftColor.mark = edge.leftColor.mark ^ 1;
						break;
					case 2:
						edge.leftColor.mark += edge.step;
						break;
					}
				}
			}
		}

		/*
		 * Enumerate all colors to check whether they are inside.
		 */
		boolean inside = false;
		if (count != 0) {
			// Every mark is reset to 0 so the next test starts clear; marks are untouched when
			// nothing crossed.
			for (REdge edge = edges; edge != null; edge = edge.nextEdge) {
				if (edge.leftColor != null) {
					if (edge.leftColor.mark != 0)
						inside = true;
					edge.leftColor.mark = 0;
				}
				if (edge.rightColor != null) {
					if (edge.rightColor.mark != 0)
						inside = true;
					edge.rightColor.mark = 0;
				}
			}
		}
		return inside;
	}
}
