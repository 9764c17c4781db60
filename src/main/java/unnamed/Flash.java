package unnamed;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * The applet that a web page loads: it plays the movie that its parameter "movie" names, relative to the page.
 */
public class Flash extends Applet implements Runnable, MouseListener, MouseMotionListener {
	/**
	 * Set by SoundMixer.StopAllStreams(), cleared by each new SoundMixer; while set every mixer reads as ended.
	 */
	static boolean streamsStopped;

	/**
	 * When set, the display list keeps a pixel buffer for the whole image instead of capping it.
	 */
	boolean fullBuffer;

	DisplayList displayList;
	ScriptPlayer player;
	Image image;

	/**
	 * Whether the timeline moves on at each tick.
	 */
	boolean playing = true;

	private Thread ticker;

	public void init() {
		byte[] movie;
		// The movie parameter is resolved relative to the document base.
		try (InputStream in = new URL(getDocumentBase(), getParameter("movie")).openStream()) {
			movie = in.readAllBytes();
		} catch (IOException e) {
			// A movie that cannot be read shows as an empty one.
			movie = new byte[0];
		}
		displayList = new DisplayList(this);
		player = new ScriptPlayer(movie, displayList);
		// The player must exist first, because the camera is fitted to its frame rectangle. The
		// image takes its pixels from the display list.
		displayList.SetImage(getWidth(), getHeight(), getColorModel());
		displayList.SetCamera(player.frameRect, true, 0, false);
		image = createImage(displayList);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void start() {
		ticker = new Thread(this, "Flash");
		ticker.start();
	}

	public void stop() {
		// Clearing ticker makes run return at its next check; the thread is not interrupted.
		ticker = null;
		SoundMixer.StopAllStreams();
	}

	/**
	 * Plays the timeline at the movie's frame rate.
	 */
	public void run() {
		Thread me = Thread.currentThread();
		while (ticker == me) {
			tick();
			try {
				// frameRate is 8.8, so 256000 / frameRate is milliseconds per frame. For example,
				// 12 fps is 3072, which gives 83 ms. The max avoids dividing by zero.
				Thread.sleep(256000 / Math.max(player.frameRate, 1));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Draws the next frame while playing, going back to the first after the last, runs the actions queued and
	 * shows what changed.
	 */
	synchronized void tick() {
		if (playing) {
			int next = player.frame + 1;
			// drawFrame returns the frame reached, and a smaller one means the movie ended, so
			// play goes back to frame 0.
			if (displayList.drawFrame(player, next) != next)
				displayList.drawFrame(player, 0);
		}
		runActions();
		displayList.flushDirty();
	}

	/**
	 * Runs the actions that the last frames or button queued.
	 */
	private void runActions() {
		// The queue is copied and emptied before running, so anything queued while these run is
		// kept for the next call.
		int[] actions = Arrays.copyOf(player.actions, player.nActions);
		player.nActions = 0;
		SParser parser = new SParser();
		parser.data = player.data;
		for (int i = 0; i < actions.length; i++) {
			parser.pos = actions[i];
			int code = parser.data[parser.pos++] & 0xff;
			// A code of 0x80 or more is followed by a 16-bit length, which is skipped to reach the
			// body.
			if (code >= 0x80)
				parser.pos += 2;
			switch (code) {
			case 0x04:
				displayList.gotoFrame(player, player.frame + 1);
				playing = false;
				break;
			case 0x05:
				displayList.gotoFrame(player, Math.max(player.frame - 1, 0));
				playing = false;
				break;
			case 0x06:
				playing = true;
				break;
			case 0x07:
				playing = false;
				break;
			case 0x08:
				displayList.SetCamera(player.frameRect, !displayList.highRes, 0, false);
				break;
			case 0x09:
				SoundMixer.StopAllStreams();
				break;
			case 0x81:
				displayList.gotoFrame(player, parser.readU16());
				break;
			case 0x83:
				String url = parser.readString();
				String target = parser.readString();
				try {
					getAppletContext().showDocument(new URL(getDocumentBase(), url), target);
				} catch (MalformedURLException e) {
					// A link that is no URL goes nowhere.
				}
				break;
			case 0x8A:
				/*
				 * The whole movie is loaded: only a frame past its end is missing.
				 */
				if (parser.readU16() >= player.frameCount)
					i += parser.data[parser.pos] & 0xff;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Puts the button under the mouse, or none, into the state, and runs what its release queued.
	 */
	private synchronized void mouse(MouseEvent e, int state) {
		// Leaving the applet drops any button.
		SObject button = e.getID() == MouseEvent.MOUSE_EXITED ? null : displayList.HitButton(e.getX(), e.getY());
		// Actions run only when the button state changed.
		if (displayList.SetButtonState(button, state)) {
			runActions();
			displayList.flushDirty();
		}
	}

	public void mousePressed(MouseEvent e) {
		mouse(e, SCharacter.downState);
	}

	public void mouseReleased(MouseEvent e) {
		mouse(e, SCharacter.overState);
	}

	public void mouseMoved(MouseEvent e) {
		mouse(e, SCharacter.overState);
	}

	public void mouseDragged(MouseEvent e) {
		mouse(e, SCharacter.downState);
	}

	public void mouseExited(MouseEvent e) {
		mouse(e, SCharacter.upState);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Told by the display list that the pixels of the rectangle were sent to the image: shows them.
	 */
	void imageChanged(boolean update, int x, int y, int w, int h) {
		repaint(x, y, w, h);
	}

	/**
	 * Component.update would clear the background first; painting directly avoids that.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Draws the image, which follows the applet's size.
	 */
	public void paint(Graphics g) {
		// After a resize the camera is refitted and the image flushed, so that it is rebuilt at
		// the new size.
		if (displayList.UpdateImageSize(getWidth(), getHeight())) {
			displayList.SetCamera(player.frameRect, displayList.highRes, 0, false);
			image.flush();
		}
		g.drawImage(image, 0, 0, this);
	}
}
