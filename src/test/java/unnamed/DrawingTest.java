/*
 * Each test builds a movie with Movie, draws its first frame into a 100 by 100 pixel Stage through
 * draw, and reads pixel colors back with Stage.rgb. Movie.movie sizes the frame rectangle as
 * pixels times 20, so 20 twips make a pixel. Most tests loop over both anti-aliasing settings and
 * probe pixels well inside or outside an edge, so both settings give the same exact color;
 * blending is checked only where a test means to. The curve test also asks DisplayList.HitButton
 * about the same pixels.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

import org.junit.jupiter.api.Test;

/**
 * Shapes, gradients and text scan-converted into the image.
 */
class DrawingTest {
	/**
	 * Colors as 0xRRGGBB without alpha, to match Stage.rgb, which masks off the top byte.
	 */
	static final int RED = 0xff0000, WHITE = 0xffffff, BLACK = 0, BLUE = 0x0000ff;

	/**
	 * The first frame of a movie of 100 by 100 pixels made of these tags.
	 */
	static Stage draw(Movie tags, boolean antiAliased, ColorModel model) {
		// Tag code 1 closes frame 0, and movie wraps the tags with a header for one frame.
		Stage stage = new Stage(tags.tag(1).movie(100, 100, 1), 100, 100, antiAliased, model);
		// Draws frame 0 and flushes it, so the stage's pixels hold that frame before any probe.
		stage.frame(0);
		return stage;
	}

	static Stage draw(Movie tags, boolean antiAliased) {
		return draw(tags, antiAliased, ColorModel.getRGBdefault());
	}

	/**
	 * Picks one 8-bit channel: shift 16 gives red, 8 green and 0 blue.
	 */
	static int channel(int rgb, int shift) {
		return rgb >> shift & 0xff;
	}

	@Test
	void solidShapeFillsItsArea() {
		for (boolean antiAliased : new boolean[] {false, true}) {
			// The box spans twips 400..1410 by 400..1000, that is pixels 20..70.5 by 20..50, so
			// (30, 55) lies below it.
			Stage s = draw(new Movie().tag(2, Movie.shape(1, 0, 2000, 0, 2000, RED).records(1, 0)
				.box(400, 400, 1010, 600, 0, 1, 0).end()).tag(4, Movie.place(1, 1, new Movie().translate(0, 0))),
				antiAliased);
			assertEquals(RED, s.rgb(30, 30));
			assertEquals(WHITE, s.rgb(10, 30));
			assertEquals(WHITE, s.rgb(30, 55));
			assertEquals(WHITE, s.rgb(80, 30));
			// The right edge runs through the middle of column 70.
			int edge = channel(s.rgb(70, 30), 8);
			// Green is 0 inside the red fill and 255 on white, so a half-covered pixel blends to
			// about 128, while aliased drawing gives one or the other.
			if (antiAliased)
				assertTrue(edge > 60 && edge < 200, "blended " + edge);
			else
				assertTrue(edge == 0 || edge == 255);
		}
	}

	@Test
	void matrixAndColorTransformPlaceTheShape() {
		// x' = -2y + 1000, y' = 2x + 600: the 400 by 100 rectangle stands upright at x 800..1000, y 600..1400.
		Stage s = draw(new Movie().tag(2, Movie.shape(1, 0, 400, 0, 100, RED).records(1, 0)
			.box(0, 0, 400, 100, 0, 1, 0).end())
			.tag(4, Movie.place(1, 1, new Movie().matrix(0, 2 << 16, -2 << 16, 0, 1000, 600))), false);
		// (45, 60) is twips (900, 1200), inside x 800..1000 and y 600..1400; the next three probes
		// fall just above, left and right of it.
		assertEquals(RED, s.rgb(45, 60));
		assertEquals(WHITE, s.rgb(45, 25));
		assertEquals(WHITE, s.rgb(35, 40));
		assertEquals(WHITE, s.rgb(55, 40));

		// Red through the transformation becomes green, in direct color and in a palette.
		byte[] reds = {-1, -1, 0, 0, 0}, greens = {-1, 0, -1, 0, 0}, blues = {-1, 0, 0, -1, 0};
		// A five-entry palette of white, red, green, blue and black, so the transformed green has
		// an exact entry.
		ColorModel palette = new IndexColorModel(8, 5, reds, greens, blues);
		for (ColorModel model : new ColorModel[] {ColorModel.getRGBdefault(), palette}) {
			// The color transform zeroes the red and green multipliers and adds 255 to green, so
			// red (255, 0, 0) comes out as (0, 255, 0).
			s = draw(new Movie().tag(2, Movie.shape(1, 0, 2000, 0, 2000, RED).records(1, 0)
				.box(400, 400, 1000, 1000, 0, 1, 0).end())
				.tag(4, Movie.place(1, 1, new Movie().translate(0, 0)).cxform(0, 0, 0x100, 0, 255, 0)), false, model);
			assertEquals(0x00ff00, s.rgb(50, 50));
			assertEquals(WHITE, s.rgb(10, 10));
		}
	}

	@Test
	void curvedEdgeDrawsAndHitTests() {
		// A D shape whose right side bulges to x 1300 at y 800.
		Movie shape = Movie.shape(1, 400, 1300, 400, 1200, RED).records(1, 0).move(400, 400, 0, 1, 0).line(600, 0)
			.curve(600, 400, -600, 400).line(-600, 0).line(0, -800).end();
		// A button showing the shape in every state, and hit-tested against it.
		Movie button = new Movie().u16(2).u8(0x0f).u16(1).u16(1).translate(0, 0).u8(0).u8(0);
		for (boolean antiAliased : new boolean[] {false, true}) {
			Stage s = draw(new Movie().tag(2, shape).tag(7, button).tag(4, Movie.place(2, 1, new Movie().translate(0, 0))),
				antiAliased);
			// Twips (1240, 800) lies inside the bulge, which reaches 1300; at y 500 (row 25) the
			// curve is at x 1000 + 1200 t(1 - t) with t = 0.125, about 1131, so (62, 25) is
			// outside and (52, 25) at x 1040 inside.
			assertEquals(RED, s.rgb(62, 40));
			assertEquals(RED, s.rgb(52, 25));
			assertEquals(WHITE, s.rgb(62, 25));
			assertEquals(WHITE, s.rgb(67, 40));
			assertNotNull(s.list.HitButton(62, 40));
			assertNotNull(s.list.HitButton(52, 25));
			assertNull(s.list.HitButton(62, 25));
			assertNull(s.list.HitButton(10, 40));
		}
	}

	@Test
	void gradientsRampAcrossTheShape() {
		// Fill 1 is a linear gradient and fill 2 a radial one; a scale of 2400/65536 stretches the
		// gradient square of ±16384 to ±600 twips about x 1000, exactly the box's 400..1600, and
		// 1600/65536 gives a radius of 400 twips about (1000, 1400).
		Movie shape = new Movie().u16(1).rect(0, 2000, 0, 2000).u8(2)
			.u8(0x10).matrix(2400, 0, 0, 2400, 1000, 600).u8(2).u8(0).rgb(RED).u8(255).rgb(BLUE)
			.u8(0x12).matrix(1600, 0, 0, 1600, 1000, 1400).u8(2).u8(0).rgb(WHITE).u8(255).rgb(BLACK)
			.u8(0).records(2, 0).box(400, 400, 1200, 400, 0, 1, 0).box(400, 1000, 1200, 800, 0, 2, 0).end();
		for (boolean antiAliased : new boolean[] {false, true}) {
			Stage s = draw(new Movie().tag(2, shape).tag(4, Movie.place(1, 1, new Movie().translate(0, 0))), antiAliased);
			// Twips 440, 1000 and 1560 lie near the start, the middle and the end of the red to
			// blue ramp.
			int left = s.rgb(22, 30), middle = s.rgb(50, 30), right = s.rgb(78, 30);
			assertTrue(channel(left, 16) > 200 && channel(left, 0) < 50, Integer.toHexString(left));
			assertTrue(channel(right, 16) < 50 && channel(right, 0) > 200, Integer.toHexString(right));
			assertTrue(channel(middle, 16) > 80 && channel(middle, 16) < 180, Integer.toHexString(middle));
			assertTrue(channel(s.rgb(50, 70), 8) > 220);
			// (68, 70) is 360 twips from the centre, 0.9 of the radius, so it is nearly black;
			// (76, 70), at 520 twips, is past the last stop and exactly black.
			assertTrue(channel(s.rgb(68, 70), 8) < 60);
			assertEquals(BLACK, s.rgb(76, 70));
		}
	}

	@Test
	void twoFillsMeetOnAnOutlinedEdge() {
		// Yellow fill 1 and cyan fill 2 share the edge at x 1000, whose fill0 and fill1 are 1 and
		// 2; line style 1 draws every edge in black, 60 twips or three pixels wide.
		Movie shape = new Movie().u16(1).rect(0, 2000, 0, 2000).u8(2).u8(0).rgb(0xffff00).u8(0).rgb(0x00ffff)
			.u8(1).u16(60).rgb(BLACK).records(2, 1)
			.move(400, 400, 0, 1, 1).line(600, 0).move(1000, 400, 1, 2, 1).line(0, 800)
			.move(1000, 400, 0, 2, 1).line(600, 0).line(0, 800).line(-600, 0)
			.move(1000, 1200, 0, 1, 1).line(-600, 0).line(0, -800).end();
		for (boolean antiAliased : new boolean[] {false, true}) {
			Stage s = draw(new Movie().tag(2, shape).tag(4, Movie.place(1, 1, new Movie().translate(0, 0))), antiAliased);
			// (50, 40) lies on the shared edge, (20, 40) on the left edge and (35, 60) on the
			// bottom one, so the outline covers each.
			assertEquals(0xffff00, s.rgb(35, 40));
			assertEquals(0x00ffff, s.rgb(65, 40));
			assertEquals(BLACK, s.rgb(50, 40));
			assertEquals(BLACK, s.rgb(20, 40));
			assertEquals(BLACK, s.rgb(35, 60));
			assertEquals(WHITE, s.rgb(15, 40));
			assertEquals(WHITE, s.rgb(85, 40));
		}
	}

	@Test
	void textDrawsItsGlyphsInItsColor() {
		// Glyph 0 is a square with a square hole drawn the other way round; glyph 1 a triangle.
		byte[] square = new Movie().records(1, 0).box(100, -800, 800, 800, 0, 1, 0)
			.move(300, -600, 0, 1, 0).line(0, 400).line(400, 0).line(0, -400).line(-400, 0).end().bytes();
		byte[] triangle = new Movie().records(1, 0).move(100, 0, 0, 1, 0).line(400, -800).line(400, 800).line(-800, 0)
			.end().bytes();
		// The offset table holds two 16-bit offsets, so glyph 0 starts at 4 and glyph 1 right
		// after the square's bytes.
		Movie font = new Movie().u16(5).u16(4).u16(4 + square.length).bytes(square).bytes(triangle);
		// Height 400 twips at (200, 1600): glyphs 0, 1, 0, 500 twips apart.
		Movie text = new Movie().u16(6).rect(0, 2000, 0, 2000).translate(0, 0).u8(1).u8(12)
			.u8(0x8f).u16(5).rgb(BLUE).u16(200).u16(1600).u16(400)
			.u8(3).bits(1, 0).bits(12, 500).bits(1, 1).bits(12, 500).bits(1, 0).bits(12, 500).u8(0);
		// With an advance of 500 twips (25 pixels) the glyphs start at x 200, 700 and 1200 twips,
		// that is pixels 10, 35 and 60.
		Stage s = draw(new Movie().tag(10, font).tag(11, text).tag(4, Movie.place(6, 1, new Movie().translate(0, 0))),
			false);
		assertEquals(BLUE, s.rgb(13, 72));
		// (20, 72) falls in the first glyph's hole, and (32, 72) in the gap between the first two
		// glyphs.
		assertEquals(WHITE, s.rgb(20, 72));
		assertEquals(WHITE, s.rgb(32, 72));
		assertEquals(BLUE, s.rgb(45, 78));
		assertEquals(WHITE, s.rgb(38, 66));
		assertEquals(BLUE, s.rgb(63, 72));
		assertEquals(WHITE, s.rgb(70, 72));
		assertEquals(WHITE, s.rgb(13, 60));
	}
}
