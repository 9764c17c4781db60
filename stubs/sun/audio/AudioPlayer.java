/*
 * A stand-in for sun.audio.AudioPlayer, a class of older JDKs that current Java no longer has. It plays each
 * stream that it is given as raw 8 kHz mono mu-law through javax.sound.sampled, until the stream ends or is
 * stopped; where no line can be opened (a machine with no sound device) it reads the stream at the pace it would
 * be heard, 8000 bytes a second.
 */
package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class AudioPlayer {
	public static final AudioPlayer player = new AudioPlayer();

	private static final AudioFormat MU_LAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);

	/**
	 * The streams that play now.
	 */
	private final Set<InputStream> streams = ConcurrentHashMap.newKeySet();

	private AudioPlayer() {
	}

	public void start(InputStream stream) {
		streams.add(stream);
		Thread thread = new Thread(() -> play(stream), "AudioPlayer");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop(InputStream stream) {
		streams.remove(stream);
	}

	private void play(InputStream stream) {
		InputStream in = stream;
		SourceDataLine line = null;
		try {
			try {
				AudioInputStream pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
					new AudioInputStream(stream, MU_LAW, AudioSystem.NOT_SPECIFIED));
				line = AudioSystem.getSourceDataLine(pcm.getFormat());
				line.open(pcm.getFormat());
				line.start();
				in = pcm;
			} catch (LineUnavailableException | IllegalArgumentException e) {
				line = null;
			}
			byte[] buffer = new byte[1600];
			int n;
			while (streams.contains(stream) && (n = in.read(buffer)) > 0) {
				if (line != null)
					line.write(buffer, 0, n);
				else
					Thread.sleep(n / 8);
			}
			if (line != null && streams.contains(stream))
				line.drain();
		} catch (IOException | InterruptedException e) {
			// The stream ends here.
		} finally {
			streams.remove(stream);
			if (line != null)
				line.close();
		}
	}
}
