package unnamed;

import java.awt.Point;

/**
 * A span of pixels from xmin up to xmax holding up to four color samples that are summed per
 * pixel.
 */
class RRun {
	RRun next;
	int xmin;
	int xmax;
	RColor[] colors = new RColor[4];
	int count;

	/**
	 * Whether any of the colors is not a solid color.
	 */
	boolean special;

	/**
	 * Whether all of the colors are the same.
	 */
	boolean uniform = true;

	final void add(RColor color) {
		// No bounds check: at most four adds per run. The first add never clears uniform.
		this.colors[this.count++] = color;
		if (color != this.colors[0])
			this.uniform = false;
		if (color.fillType != 0)
			this.special = true;
	}

	/**
	 * Returns the sum of the packed samples, not their mean.
	 */
	final long computeColor(int pixelX, int pixelY) {
		if (this.special) {
			/*
			 * Add up the packed color values of all samples.
			 */
			long accumulator = 0;

			/*
			 * Keep the result for the previous fill, as several samples may share the same fill.
			 */
			RColor previousPaint = null;
			long pixelPacked = 0;

			for (int k = 0; k < this.count; k++) {
				RColor paint = this.colors[k];
				if (paint.fillType != 0) {
					// Only consecutive samples of the same paint reuse the last computed value.
					if (previousPaint != paint) {
						switch (paint.fillType) {
						case 16:
							Point position = new Point(pixelX << 8, pixelY << 8);
							paint.matrix.apply(position);
							// Linear ramp: x with 15 fraction bits dropped, offset so 0 lands on
							// entry 128 and clamped to 0..256.
							int index = (position.x >> 15) + 128;
							if (index > 256)
								index = 256;
							else if (index < 0)
								index = 0;
							int pixelColor = paint.ramp[index];
							pixelPacked = (((pixelColor & 0xff000000L) << 24) | ((pixelColor & 0xff0000L) << 16) |
								((pixelColor & 0xff00L) << 8) | (pixelColor & 0xffL));
							previousPaint = paint;
							break;
						case 18:
							position = new Point(pixelX << 8, pixelY << 8);
							paint.matrix.apply(position);
							// Radial ramp: distance from the gradient origin, clamped only at 256.
							index = Matrix.length(position.x, position.y) >> 14;
							if (index > 256)
								index = 256;
							pixelColor = paint.ramp[index];
							pixelPacked = (((pixelColor & 0xff000000L) << 24) | ((pixelColor & 0xff0000L) << 16) |
								((pixelColor & 0xff00L) << 8) | (pixelColor & 0xffL));
							previousPaint = paint;
							break;
						case 64:
						case 65:
						case 66:
							Bitmap bitmap = paint.bitmap;
							// Bitmap lookups use 16 fraction bits, not 8.
							position = new Point(pixelX << 16, pixelY << 16);
							paint.bitmapMatrix.apply(position);
							if (paint.fillType == 65) {
								if (paint.smooth) {
									// 32768 is half a pixel in 16.16, so bilinear sampling is
									// centred on texels.
									pixelColor = bitmap.bilinear(position.x - 32768, position.y - 32768);
									pixelPacked = (((pixelColor & 0xff000000L) << 24) | ((pixelColor & 0xff0000L) << 16) |
										((pixelColor & 0xff00L) << 8) | (pixelColor & 0xffL));
								} else {
									pixelColor = bitmap.pixelAt(position.x >> 16, position.y >> 16);
									pixelPacked = (((pixelColor & 0xff000000L) << 24) | ((pixelColor & 0xff0000L) << 16) |
										((pixelColor & 0xff00L) << 8) | (pixelColor & 0xffL));
								}
							} else {
								// Types 64 and 66 wrap coordinates so the bitmap repeats.
								pixelColor = bitmap.pixelAt(
									Bitmap.wrap(position.x >> 16, bitmap.width),
									Bitmap.wrap(position.y >> 16, bitmap.height));
								pixelPacked = (((pixelColor & 0xff000000L) << 24) | ((pixelColor & 0xff0000L) << 16) |
									((pixelColor & 0xff00L) << 8) | (pixelColor & 0xffL));
							}
							previousPaint = paint;
							break;
						}
					}
					accumulator += pixelPacked;
				} else
					accumulator += paint.packed;
			}
			return accumulator;
		}

		/*
		 * All samples share one color, so multiply instead of adding them up.
		 */
		if (this.uniform) {
			if (this.count == 4)
				return this.colors[0].packed * 4;
			return this.colors[0].packed * this.count;
		}

		long accumulator = 0;

		for (int k = 0; k < this.count; k++)
			accumulator += this.colors[k].packed;
		return accumulator;
	}

	/**
	 * This run keeps xmin to xSplit, and the returned run covers xSplit to the old xmax. Color
	 * references are shared, not copied.
	 */
	final RRun split(DisplayList displayList, int xSplit) {
		/*
		 * Reuse a run from the display list's free list before creating a new object.
		 */
		RRun run = displayList.freeRuns;
		if (run != null)
			displayList.freeRuns = run.next;
		else
			run = new RRun();

		/*
		 * The newly created interval is inserted right after this one and returned.
		 */
		run.xmin = xSplit;
		run.xmax = this.xmax;
		this.xmax = xSplit;
		run.next = this.next;
		this.next = run;

		/*
		 * Copy the colors and flags.
		 */
		run.colors[0] = this.colors[0];
		run.colors[1] = this.colors[1];
		run.colors[2] = this.colors[2];
		run.colors[3] = this.colors[3];
		run.count = this.count;
		run.special = this.special;
		run.uniform = this.uniform;
		return run;
	}

	RRun() {
	}
}
