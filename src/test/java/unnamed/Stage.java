package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

/**
 * A movie played into a display list whose image the test reads, as the applet joins them.
 */
final class Stage implements ImageConsumer {
	final DisplayList list;
	final ScriptPlayer player;
	final int width, height;
	final int[] pixels;

	Stage(byte[] movie, int width, int height, boolean antiAliased, ColorModel model) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		list = new DisplayList(new Flash());
		player = new ScriptPlayer(movie, list);
		list.SetImage(width, height, model);
		list.SetCamera(player.frameRect, antiAliased, 0, false);
		list.startProduction(this);
	}

	Stage(byte[] movie, boolean antiAliased) {
		this(movie, 100, 100, antiAliased, ColorModel.getRGBdefault());
	}

	/**
	 * Draws the frame and returns the frame reached.
	 */
	int frame(int frame) {
		int reached = list.drawFrame(player, frame);
		list.flushDirty();
		return reached;
	}

	/**
	 * The applet, 100 by 100 pixels, started by the example host on the movie, written to a file.
	 */
	static Flash applet(byte[] movie) throws IOException {
		Path file = Files.createTempFile("movie", ".swf");
		file.toFile().deleteOnExit();
		// The host is given a file path, so the bytes go to a temporary file, deleted when the JVM
		// exits.
		Files.write(file, movie);
		Flash flash = new Flash();
		flash.setStub(new AppletHost(file.toString(), Paths.get("").toAbsolutePath().toUri().toURL()));
		flash.setSize(100, 100);
		flash.init();
		return flash;
	}

	/**
	 * The color of a pixel of the applet's image.
	 */
	static int rgb(Flash flash, int x, int y) {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().drawImage(flash.image, 0, 0, null);
		// getRGB of TYPE_INT_RGB sets alpha to 0xff; the mask lets results equal the RGB
		// constants.
		return image.getRGB(x, y) & 0xffffff;
	}

	int rgb(int x, int y) {
		return pixels[y * width + x] & 0xffffff;
	}

	/**
	 * & 0xff keeps bytes 128 to 255 non-negative as indices; both forms turn each pixel to ARGB
	 * through its model, so palette and direct output read the same.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] data, int offset, int scan) {
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				pixels[(y + j) * width + x + i] = model.getRGB(data[offset + j * scan + i] & 0xff);
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] data, int offset, int scan) {
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				pixels[(y + j) * width + x + i] = model.getRGB(data[offset + j * scan + i]);
	}

	/**
	 * The image size is fixed at construction; these notices are ignored.
	 */
	public void setDimensions(int w, int h) {
	}

	public void setProperties(Hashtable<?, ?> properties) {
	}

	public void setColorModel(ColorModel model) {
	}

	public void setHints(int hints) {
	}

	public void imageComplete(int status) {
	}
}
