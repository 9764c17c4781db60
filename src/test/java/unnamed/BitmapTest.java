package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Bitmap fills drawn from a JPEG split between the JPEGTables and DefineBits tags.
 */
class BitmapTest {
	/**
	 * Whether the color lies within 60 of the expected one in every channel.
	 */
	static boolean near(int expected, int rgb) {
		// Alpha is ignored; the slack of 60 absorbs the color shifts of lossy JPEG.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((expected >> shift & 0xff) - (rgb >> shift & 0xff)) > 60)
				return false;
		return true;
	}

	@Test
	void clippedAndRepeatingFillsShowTheBitmap() throws IOException {
		// 16 by 16 pixels: the left half red, the right half blue.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				image.setRGB(x, y, x < 8 ? 0xff0000 : 0x0000ff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpeg", out);
		byte[] jpeg = out.toByteArray();

		// The tables are the segments before the frame header; the image data the rest.
		int split = 2;
		// Past the two start bytes each segment is a marker and a big-endian length that counts
		// itself, so the next starts 2 + length on; without a 0xC0 header the walk runs off the
		// array.
		while ((jpeg[split + 1] & 0xff) != 0xc0)
			split += 2 + ((jpeg[split + 2] & 0xff) << 8 | jpeg[split + 3] & 0xff);
		Movie tables = new Movie().bytes(Arrays.copyOf(jpeg, split)).u8(0xff).u8(0xd9);
		Movie bits = new Movie().u16(7).u8(0xff).u8(0xd8).bytes(Arrays.copyOfRange(jpeg, split, jpeg.length));

		// A bitmap pixel to a screen pixel, from (400, 400) twips: the clipped fill above, the repeating one below.
		Movie shape = new Movie().u16(1).rect(0, 2000, 0, 2000).u8(2)
			.u8(0x41).u16(7).matrix(20 << 16, 0, 0, 20 << 16, 400, 400)
			.u8(0x40).u16(7).matrix(20 << 16, 0, 0, 20 << 16, 400, 400)
			.u8(0).records(2, 0).box(400, 400, 800, 400, 0, 1, 0).box(400, 1000, 800, 400, 0, 2, 0).end();
		for (boolean antiAliased : new boolean[] {false, true}) {
			Stage s = DrawingTest.draw(new Movie().tag(8, tables).tag(6, bits).tag(2, shape)
				.tag(4, Movie.place(1, 1, new Movie().translate(0, 0))), antiAliased);
			assertTrue(near(0xff0000, s.rgb(23, 30)), Integer.toHexString(s.rgb(23, 30)));
			assertTrue(near(0x0000ff, s.rgb(33, 30)), Integer.toHexString(s.rgb(33, 30)));
			// Past the bitmap's right edge the clipped fill keeps its edge pixels, the repeating one starts again.
			assertTrue(near(0x0000ff, s.rgb(39, 30)), Integer.toHexString(s.rgb(39, 30)));
			// Column 39 is 19 bitmap pixels from the origin at column 20, and 19 mod 16 = 3, in
			// the red half; column 50 gives 30 mod 16 = 14, blue.
			assertTrue(near(0xff0000, s.rgb(39, 60)), Integer.toHexString(s.rgb(39, 60)));
			assertTrue(near(0x0000ff, s.rgb(50, 60)), Integer.toHexString(s.rgb(50, 60)));
			assertTrue(near(0xffffff, s.rgb(10, 30)));
		}
	}
}
