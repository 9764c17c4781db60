package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The applet, as the example host starts it.
 */
class FlashTest {
	static final int RED = 0xff0000, WHITE = 0xffffff;

	static void mouse(Flash flash, int id, int x, int y) {
		// dispatchEvent delivers in the calling thread, so the frame can be checked right after.
		flash.dispatchEvent(new MouseEvent(flash, id, 0, 0, x, y, 1, false));
	}

	@Test
	void appletPlaysTheTimelineIntoItsImage() throws IOException {
		// Frame 0 shows the square, frame 1 removes it.
		Flash flash = Stage.applet(new Movie().tag(2, PlayerTest.square())
			.tag(4, Movie.place(1, 1, new Movie().translate(400, 400))).tag(1)
			.tag(5, new Movie().u16(1).u16(1)).tag(1).movie(100, 100, 2));
		flash.tick();
		assertEquals(RED, Stage.rgb(flash, 25, 25));
		assertEquals(WHITE, Stage.rgb(flash, 60, 60));
		flash.tick();
		assertEquals(1, flash.player.frame);
		assertEquals(WHITE, Stage.rgb(flash, 25, 25));
		// After the last frame the first comes again.
		flash.tick();
		assertEquals(0, flash.player.frame);
		assertEquals(RED, Stage.rgb(flash, 25, 25));
	}

	@Test
	void stopHoldsTheFrameAndAButtonClickRunsItsAction() throws IOException {
		// Frame 0 stops on a button whose release goes to frame 2, where the background turns blue.
		Movie button = new Movie().u16(2).u8(0x0f).u16(1).u16(1).translate(0, 0).u8(0)
			.u8(0x81).u16(2).u16(2).u8(0);
		Flash flash = Stage.applet(new Movie().tag(2, PlayerTest.square()).tag(7, button)
			.tag(4, Movie.place(2, 1, new Movie().translate(400, 400))).tag(12, new Movie().u8(0x07).u8(0)).tag(1)
			.tag(1).tag(9, new Movie().rgb(0x0000ff)).tag(1).movie(100, 100, 3));
		flash.tick();
		flash.tick();
		flash.tick();
		assertEquals(0, flash.player.frame);
		// Play stops on the first tick, so the next two ticks stay on frame 0.
		assertFalse(flash.playing);

		// (60, 60) misses the button, which covers pixels 20 to 30, so nothing runs.
		mouse(flash, MouseEvent.MOUSE_PRESSED, 60, 60);
		mouse(flash, MouseEvent.MOUSE_RELEASED, 60, 60);
		assertEquals(0, flash.player.frame);
		mouse(flash, MouseEvent.MOUSE_PRESSED, 25, 25);
		mouse(flash, MouseEvent.MOUSE_RELEASED, 25, 25);
		assertEquals(2, flash.player.frame);
		// The click shows frame 2 at once: its blue background is drawn without a tick.
		assertEquals(0x0000ff, Stage.rgb(flash, 60, 60));
		flash.tick();
		// A goto leaves play stopped, so the tick stays on frame 2.
		assertEquals(2, flash.player.frame);
	}

	@Test
	void toggleQualitySwitchesAntiAliasing() throws IOException {
		Flash flash = Stage.applet(new Movie().tag(2, PlayerTest.square())
			.tag(4, Movie.place(1, 1, new Movie().translate(400, 400))).tag(12, new Movie().u8(0x08).u8(0)).tag(1)
			.movie(100, 100, 1));
		assertTrue(flash.displayList.highRes);
		flash.tick();
		assertFalse(flash.displayList.highRes);
		// The interior pixel stays exactly red with anti-aliasing off.
		assertEquals(RED, Stage.rgb(flash, 25, 25));
	}

	@Test
	void paintRefitsTheMovieToTheAppletsNewSize() throws IOException {
		// The 100 by 100 movie in a 200 by 100 applet keeps its scale and is centred: the square moves 50 pixels right.
		Flash flash = Stage.applet(new Movie().tag(2, PlayerTest.square())
			.tag(4, Movie.place(1, 1, new Movie().translate(400, 400))).tag(1).movie(100, 100, 1));
		flash.tick();
		assertEquals(RED, Stage.rgb(flash, 25, 25));
		flash.setSize(200, 100);
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		// paint itself refits to the new size; no tick comes between.
		flash.paint(image.getGraphics());
		assertEquals(RED, image.getRGB(75, 25) & 0xffffff);
		assertEquals(WHITE, image.getRGB(25, 25) & 0xffffff);
	}

	@Test
	void actionsStepTheTimelineAndFollowLinks() throws IOException {
		// Frame 0: stop; wait for frame 7 (not in the movie) or skip the next frame; wait for frame 2, which is
		// there, and go to the next frame. Frame 1: get a URL; back to the previous frame.
		Flash flash = Stage.applet(new Movie()
			.tag(12, new Movie().u8(0x07).u8(0x8a).u16(3).u16(7).u8(1).u8(0x04).u8(0x8a).u16(3).u16(2).u8(1).u8(0x04)
				.u8(0)).tag(1)
			.tag(12, new Movie().u8(0x83).u16(12).bytes("page\0_blank\0".getBytes()).u8(0x05).u8(0)).tag(1)
			.tag(1).movie(100, 100, 3));
		flash.tick();
		// Frame 7 is missing, so the next action, NextFrame, is skipped; frame 2 exists, so the
		// second NextFrame runs.
		assertEquals(1, flash.player.frame);
		assertFalse(flash.playing);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured to see the link, and restored in finally so a failed tick leaves
		// later tests printing.
		System.setOut(new PrintStream(printed));
		try {
			flash.tick();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().trim().endsWith("/page"), printed.toString());
		assertEquals(0, flash.player.frame);
	}
}
