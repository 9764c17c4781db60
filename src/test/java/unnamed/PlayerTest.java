package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The frames of a movie played into the display list.
 */
class PlayerTest {
	static final int RED = 0xff0000, WHITE = 0xffffff;

	/**
	 * A red square 10 pixels wide at the origin.
	 */
	static Movie square() {
		// 200 twips are 10 pixels; placed at (400, 400) it covers pixels 20 to 30.
		return Movie.shape(1, 0, 200, 0, 200, RED).records(1, 0).box(0, 0, 200, 200, 0, 1, 0).end();
	}

	/**
	 * The action codes queued, in order.
	 */
	static int[] actions(ScriptPlayer player) {
		int[] codes = new int[player.nActions];
		for (int k = 0; k < codes.length; k++)
			codes[k] = player.data[player.actions[k]] & 0xff;
		return codes;
	}

	@Test
	void framesPlaceMoveAndRemoveObjects() {
		// Frame 0 places the square at (20, 20), frame 1 moves it to (60, 20), frame 2 removes it.
		byte[] movie = new Movie().tag(2, square())
			.tag(4, Movie.place(1, 1, new Movie().translate(400, 400))).tag(1)
			.tag(5, new Movie().u16(1).u16(1)).tag(4, Movie.place(1, 1, new Movie().translate(1200, 400))).tag(1)
			.tag(5, new Movie().u16(1).u16(1)).tag(1).movie(100, 100, 3);
		Stage s = new Stage(movie, false);
		assertEquals(0, s.frame(0));
		assertEquals(RED, s.rgb(25, 25));
		assertEquals(WHITE, s.rgb(65, 25));
		assertEquals(1, s.frame(1));
		assertEquals(WHITE, s.rgb(25, 25));
		// Moved to 1200 twips the square covers pixels 60 to 70, hence column 65.
		assertEquals(RED, s.rgb(65, 25));
		assertEquals(2, s.frame(2));
		assertEquals(WHITE, s.rgb(65, 25));
		// Past the last frame the movie stays on it.
		assertEquals(2, s.frame(5));

		// Back to the first frame and forward again; the shape is defined once however often it is replayed.
		s.list.gotoFrame(s.player, 0);
		s.list.flushDirty();
		assertEquals(0, s.player.frame);
		assertEquals(RED, s.rgb(25, 25));
		s.list.gotoFrame(s.player, 1);
		s.list.flushDirty();
		assertEquals(RED, s.rgb(65, 25));
		assertEquals(WHITE, s.rgb(25, 25));
		assertTrue(s.player.FindCharacter(1).next == null);
	}

	@Test
	void framesQueueTheirActionsButNotWhileReplayed() {
		// Frame 0: stop and play; frame 1: go to frame 0.
		byte[] movie = new Movie().tag(12, new Movie().u8(0x07).u8(0x06).u8(0)).tag(1)
			.tag(12, new Movie().u8(0x81).u16(2).u16(0).u8(0)).tag(1).movie(100, 100, 2);
		Stage s = new Stage(movie, false);
		s.frame(0);
		assertEquals("[7, 6]", Arrays.toString(actions(s.player)));
		s.frame(1);
		// The queue keeps growing across frames; 129 is the goto, 0x81.
		assertEquals("[7, 6, 129]", Arrays.toString(actions(s.player)));

		s.player.nActions = 0;
		s.player.replaying = true;
		// With replaying set, neither the draw from -1 nor frame 1 queues an action.
		s.list.drawFrame(s.player, -1);
		s.list.drawFrame(s.player, 1);
		assertEquals(0, s.player.nActions);
	}

	@Test
	void buttonShowsItsStatesAndItsReleaseQueuesItsActions() {
		// Up: the red square, turned blue by the button's colour transforms; over and down: a green one; hit: the
		// red square. Its action: stop.
		Movie green = Movie.shape(3, 0, 200, 0, 200, 0x00ff00).records(1, 0).box(0, 0, 200, 200, 0, 1, 0).end();
		// Flags 0x09 put the square in the up and hit states, 0x06 the green one in over and down.
		Movie button = new Movie().u16(2).u8(0x09).u16(1).u16(1).translate(0, 0)
			.u8(0x06).u16(3).u16(2).translate(0, 0).u8(0).u8(0x07).u8(0);
		// One transform per record, in order: the square's multiplies by 0 and adds 255 blue; the
		// green one's is the identity, 0x100 being 1.0.
		Movie colors = new Movie().u16(2).cxform(0, 0, 0, 0, 0, 255).cxform(0x100, 0x100, 0x100, 0, 0, 0);
		byte[] movie = new Movie().tag(2, square()).tag(2, green).tag(7, button).tag(23, colors)
			.tag(4, Movie.place(2, 1, new Movie().translate(400, 400))).tag(1).movie(100, 100, 1);
		Stage s = new Stage(movie, false);
		s.frame(0);
		assertEquals(0x0000ff, s.rgb(25, 25));
		SObject hit = s.list.HitButton(25, 25);
		assertEquals(null, s.list.HitButton(35, 25));

		s.list.SetButtonState(hit, SCharacter.overState);
		s.list.flushDirty();
		assertEquals(0x00ff00, s.rgb(25, 25));
		s.list.SetButtonState(hit, SCharacter.downState);
		// Pressing queues nothing; the move from down back to over, the release, queues the stop.
		assertEquals(0, s.player.nActions);
		s.list.SetButtonState(hit, SCharacter.overState);
		assertEquals("[7]", Arrays.toString(actions(s.player)));

		// Leaving it brings back the up state, and queues nothing.
		s.list.SetButtonState(null, SCharacter.upState);
		s.list.flushDirty();
		assertEquals(0x0000ff, s.rgb(25, 25));
		assertEquals(1, s.player.nActions);
	}

	@Test
	void aFileThatIsNoMovieOrIsTruncatedDrawsEmpty() {
		byte[] movie = new Movie().tag(9, new Movie().rgb(0x0000ff)).tag(2, square())
			.tag(4, Movie.place(1, 1, new Movie().translate(400, 400))).tag(1).movie(100, 100, 1);
		for (byte[] bytes : new byte[][] {"not a movie".getBytes(), Arrays.copyOf(movie, movie.length - 20)}) {
			Stage s = new Stage(bytes, false);
			assertNotEquals(0, s.player.readError);
			assertEquals(-1, s.frame(0));
			// Even the blue background from the movie's first tag is not applied, though the cut
			// only loses the last 20 bytes.
			assertEquals(WHITE, s.rgb(25, 25));
			assertEquals(WHITE, s.rgb(80, 80));
		}
		Stage whole = new Stage(movie, false);
		whole.frame(0);
		assertEquals(0x0000ff, whole.rgb(80, 80));
	}
}
