package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * An ADPCM event sound defined, started by a frame and stopped by an action.
 */
class SoundTest {
	static Object field(Sound sound, String name) throws ReflectiveOperationException {
		Field field = Sound.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(sound);
	}

	@Test
	void frameStartsTheDecodedSoundAndTheStopActionEndsIt() throws Exception {
		// 11025 samples in 4-bit codes: three blocks whose first samples are 1000, -1000 and 1000, then codes of 0,
		// which keep the sample as it is.
		Movie adpcm = new Movie().bits(2, 2);
		for (int block = 0; block < 3; block++) {
			adpcm.bits(16, block == 1 ? -1000 : 1000).bits(6, 0);
			// Each block is 4096 samples, the first stored whole; the last has 11025 - 8192 =
			// 2833, so 2832 codes.
			for (int k = Math.min(4095, 11025 - 4096 * block - 1); k > 0; k--)
				adpcm.bits(4, 0);
		}
		// Frame 0 defines the sound and starts it three times over; frame 1 stops all sounds.
		Flash flash = Stage.applet(new Movie().tag(14, new Movie().u16(1).u8(0x12).u32(11025).bytes(adpcm.bytes()))
			.tag(15, new Movie().u16(1).u8(0x04).u16(3)).tag(1)
			.tag(12, new Movie().u8(0x09).u8(0)).tag(1).movie(100, 100, 2));
		flash.tick();

		// Decoded and resampled to 8 kHz: 4096 samples become 5944 bytes of mu-law.
		Sound sound = (Sound) flash.player.FindCharacter(1).content;
		byte[] decoded = (byte[]) field(sound, "wavData");
		// Flags 0x12: ADPCM, 5512.5 Hz, 16-bit, mono, so 11025 samples last 2 seconds, 16000 bytes
		// at 8 kHz.
		assertEquals(16000, decoded.length);
		// Block edges fall at bytes 5944 and 11888; the codes for 1000 and -1000 differ only in
		// the sign bit.
		for (int k : new int[] {0, 5900, 12000, 15999})
			assertEquals((byte) 0xce, decoded[k]);
		for (int k : new int[] {5960, 11800})
			assertEquals((byte) 0x4e, decoded[k]);

		SoundMixer mixer = (SoundMixer) field(sound, "mixer");
		// Three loops make 48000 bytes; more than two passes must still wait.
		assertTrue(mixer.available() > 2 * decoded.length, "" + mixer.available());
		// Asked to play once only if idle, the playing sound keeps its mixer.
		sound.playIfIdle();
		assertSame(mixer, field(sound, "mixer"));
		flash.tick();
		assertEquals(0, mixer.available());

		// Replaying the first frame on the way to the second starts no sound.
		flash.displayList.gotoFrame(flash.player, 1);
		assertSame(mixer, field(sound, "mixer"));
		assertEquals(0, mixer.available());
	}
}
