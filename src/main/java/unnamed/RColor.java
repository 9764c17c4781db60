/*
 * Describes one fill for the rasterizer. The int constructor and reset store a solid ARGB color
 * and spread its four channels into 16-bit lanes of a long, so that several samples can be summed
 * without carrying. The gradient constructor builds an inverse mapping matrix and a 257-entry
 * color ramp.
 */
package unnamed;

/**
 * Describes a fill color: a solid color, a gradient or a bitmap fill.
 */
final class RColor {
	RColor next;
	int id;
	int fillType;
	int mark;
	boolean listed;
	byte paletteIndex;

	/**
	 * Solid color packed into a 64-bit integer, 16 bits per channel.
	 */
	long packed;

	int rgb;
	Matrix matrix;
	int[] ramp;
	Matrix bitmapMatrix;
	Bitmap bitmap;
	ColorTransform colorTransform;
	boolean flagB;
	boolean smooth;
	boolean flagC;
	int countA;
	int countB;

	RColor(DisplayList displayList, int color) {
		this.fillType = 0;
		this.rgb = color;
		if (displayList.indexed)
			this.paletteIndex = (byte) displayList.nearestPaletteIndex(this.rgb);
		// For example, 0xff102030 packs to 0x00ff001000200030, with each channel in the low byte
		// of its lane and 8 bits of headroom for sums.
		this.packed = ((this.rgb & 0xff000000L) << 24) | ((this.rgb & 0xff0000L) << 16) |
			((this.rgb & 0xff00L) << 8) | (this.rgb & 0xffL);
	}

	RColor(DisplayList displayList, int type, int count, int[] color, int[] ratio,
		Matrix viewMatrix, Matrix matrix) {
		this.fillType = type;
		matrix = new Matrix(matrix);
		if (displayList.highRes) {
			matrix.a /= 4;
			matrix.d /= 4;
			matrix.b /= 4;
			matrix.c /= 4;
			matrix.tx /= 4;
			matrix.ty /= 4;
		}

		Matrix viewCopy = new Matrix(viewMatrix);
		matrix.tx <<= 8;
		matrix.ty <<= 8;
		viewCopy.tx <<= 8;
		viewCopy.ty <<= 8;
		// Both translations are shifted left by 8 to match, so the inverted product maps device
		// positions back into gradient space.
		this.matrix = Matrix.concat(viewCopy, matrix).invert();

		this.ramp = new int[257];

		int ratio0 = 0;
		int color0 = color[0];
		int color1 = color0;
		int i = 1;
		int ratio1 = ratio[0];
		for (int j = 0; j <= 256; j++) {
			if (j > ratio1) {
				ratio0 = ratio1;
				color0 = color1;
				if (i < count) {
					ratio1 = ratio[i];
					color1 = color[i];
					i++;
				} else
					ratio1 = 256;
			}
			// Interpolates linearly between neighbouring stops, and past the last stop ratio1
			// stays 256 so the final color extends. For ratio0=0, ratio1=64 and j=32, both weights
			// are 4, giving an even mix.
			int weight0 = (ratio1 - j) / 8;
			int weight1 = (j - ratio0) / 8;
			int weight = weight0 + weight1;
			if (weight > 0) {
				int red = ((((color0 >> 16) & 0xff) * weight0 +
					((color1 >> 16) & 0xff) * weight1) / weight);
				int green = ((((color0 >> 8) & 0xff) * weight0 +
					((color1 >> 8) & 0xff) * weight1) / weight);
				int blue = ((((color0) & 0xff) * weight0 +
					((color1) & 0xff) * weight1) / weight);
				this.ramp[j] = 0xff000000 | (red << 16) | (green << 8) | blue;
			} else
				this.ramp[j] = color0;
		}
	}

	void reset(DisplayList displayList, int color) {
		this.fillType = 0;
		this.rgb = color;
		if (displayList.indexed)
			this.paletteIndex = (byte) displayList.nearestPaletteIndex(this.rgb);
		this.packed = ((this.rgb & 0xff000000L) << 24) | ((this.rgb & 0xff0000L) << 16) |
			((this.rgb & 0xff00L) << 8) | (this.rgb & 0xffL);
	}
}
