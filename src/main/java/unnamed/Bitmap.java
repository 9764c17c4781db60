package unnamed;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The decoded pixels of a bitmap character, and the drawing of bitmap fills from them.
 */
final class Bitmap {
	/**
	 * The width in pixels.
	 */
	int width;

	/**
	 * The height in pixels.
	 */
	int height;

	private final int[] pixels;
	private final DisplayList list;

	/**
	 * Decodes a JPEG image for the display list to draw.
	 *
	 * @throws IOException if the bytes hold no image that can be read
	 */
	Bitmap(DisplayList list, byte[] jpeg) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		if (image == null)
			throw new IOException("not an image");
		this.list = list;
		width = image.getWidth();
		height = image.getHeight();
		// Rows of width ARGB pixels, so pixel (x, y) lies at y * width + x.
		pixels = image.getRGB(0, 0, width, height, null, 0, width);
	}

	/**
	 * The ARGB pixel at (x, y), clamped to the image.
	 */
	int pixelAt(int x, int y) {
		// A point outside the image takes the nearest edge pixel.
		x = Math.max(0, Math.min(width - 1, x));
		y = Math.max(0, Math.min(height - 1, y));
		return pixels[y * width + x];
	}

	/**
	 * The bilinear sample at (x, y) given in 16.16.
	 */
	int bilinear(int x, int y) {
		int px = x >> 16;
		int py = y >> 16;
		// These are the top 8 bits of the fraction, 0..255. For example, x = 0x18000 gives px = 1
		// and fx = 128, halfway to the next pixel.
		int fx = (x >> 8) & 0xff;
		int fy = (y >> 8) & 0xff;
		int top = mix(pixelAt(px, py), pixelAt(px + 1, py), fx);
		int bottom = mix(pixelAt(px, py + 1), pixelAt(px + 1, py + 1), fx);
		return mix(top, bottom, fy);
	}

	/**
	 * Mixes two ARGB colors channel by channel, weight 0 to 255 for the second.
	 */
	private static int mix(int c0, int c1, int weight) {
		int result = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int v0 = (c0 >>> shift) & 0xff;
			int v1 = (c1 >>> shift) & 0xff;
			// All four channels are mixed, alpha too. For example, v0 = 0, v1 = 255 and weight 128
			// give 127. A weight of 255 falls just short of c1.
			result |= (v0 + ((v1 - v0) * weight >> 8)) << shift;
		}
		return result;
	}

	/**
	 * Wraps v into 0..size-1, negative values too.
	 */
	static int wrap(int v, int size) {
		// Java's % keeps the sign of v: -1 % 4 is -1, which becomes 3.
		v %= size;
		return v < 0 ? v + size : v;
	}

	/**
	 * Writes pixels min..max-1 of the display list's current row, sampled through the fill's bitmap matrix.
	 */
	void fillSpan(int bufferOffset, int min, int max, RColor color) {
		Point p = new Point();
		for (int x = min; x < max; x++) {
			p.move(x << 16, list.rowY << 16);
			color.bitmapMatrix.apply(p);
			int pixel;
			// Type 65 clamps at the edges while other bitmap fills repeat. Smoothing first moves
			// back half a pixel (32768 in 16.16) so that samples fall between pixel centers.
			if (color.fillType == 65)
				pixel = color.smooth ? bilinear(p.x - 32768, p.y - 32768) : pixelAt(p.x >> 16, p.y >> 16);
			else
				pixel = pixelAt(wrap(p.x >> 16, width), wrap(p.y >> 16, height));
			// An indexed buffer holds palette indices instead of ARGB.
			if (list.indexed)
				list.byteBuffer[bufferOffset + x] = (byte) list.nearestPaletteIndex(pixel);
			else
				list.intBuffer[bufferOffset + x] = pixel;
		}
	}
}
