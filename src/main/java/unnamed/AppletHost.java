/*
 * Runs the Flash applet outside a browser, with this object as both its stub and its context. main
 * puts the applet in a window at 550 by 400 pixels, calls init before start, and only then shows
 * the window. The stub answers only the "movie" parameter and gives the current directory as both
 * document base and code base. Most context calls do nothing or return null or empty; requests to
 * show a link only print the URL.
 */
package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * The example host: it does a web page's part for the applet, in a window of its own. Its one argument is the
 * movie, relative to the current directory.
 */
public final class AppletHost implements AppletStub, AppletContext {
	private final String movie;
	private final URL documentBase;

	AppletHost(String movie, URL documentBase) {
		this.movie = movie;
		this.documentBase = documentBase;
	}

	public static void main(String[] args) throws IOException {
		Flash flash = new Flash();
		// The current directory becomes the base URL, so a relative movie argument resolves
		// against it in init.
		flash.setStub(new AppletHost(args[0], Paths.get("").toAbsolutePath().toUri().toURL()));
		flash.setPreferredSize(new Dimension(550, 400));
		Frame frame = new Frame(args[0]);
		frame.add(flash);
		// pack gives the applet its preferred size before init, which reads getWidth and getHeight
		// to size the image.
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				flash.stop();
				System.exit(0);
			}
		});
		flash.init();
		flash.start();
		frame.setVisible(true);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		return documentBase;
	}

	public String getParameter(String name) {
		// Any other name, null included, gives null.
		return "movie".equals(name) ? movie : null;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
		System.out.println(url);
	}

	/**
	 * The target is ignored, so both overloads just print the URL.
	 */
	public void showDocument(URL url, String target) {
		System.out.println(url);
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
