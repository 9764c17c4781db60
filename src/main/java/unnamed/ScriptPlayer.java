package unnamed;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a movie, keeps its characters and plays its frames into a display list. Its data is the whole movie.
 */
final class ScriptPlayer extends SParser {
	/**
	 * Nonzero when the movie could not be read: 1 when it is not a movie, 2 when it is truncated.
	 */
	int readError;

	/**
	 * Set while frames are replayed on the way to another frame: no sounds start and no actions are queued.
	 */
	boolean replaying;

	/**
	 * The number of actions queued by the last frames or button, and the offsets of their records.
	 */
	int nActions;
	int[] actions = new int[16];

	/**
	 * The movie's frame in twips, its frame rate (8.8) and frame count, and the frame the display list shows.
	 */
	Rect frameRect = new Rect(0, 0, 0, 0);
	int frameRate;
	int frameCount;
	int frame = -1;

	private final DisplayList displayList;
	private SCharacter characters;
	private int firstTag;
	private int tagLength;
	private int tablesOffset;
	private int tablesLength;

	ScriptPlayer(byte[] movie, DisplayList displayList) {
		this.data = movie;
		this.displayList = displayList;
		// Only the uncompressed signature is accepted. The tags begin after the 8-byte header and
		// the movie's rectangle, rate and count.
		if (movie.length < 8 || movie[0] != 'F' || movie[1] != 'W' || movie[2] != 'S') {
			readError = 1;
			return;
		}
		try {
			pos = 8;
			frameRect = readRect();
			frameRate = readU16();
			frameCount = readU16();
			firstTag = pos;

			/*
			 * Check that every tag lies within the bytes.
			 */
			while (pos < data.length && readTag() != 0)
				pos += tagLength;
		} catch (ArrayIndexOutOfBoundsException e) {
			readError = 2;
		}
		// Play always starts at the first tag.
		pos = firstTag;
	}

	/**
	 * Reads a tag header and returns the tag's code; tagLength is set to the length of its body.
	 */
	private int readTag() {
		int header = readU16();
		// The low 6 bits are the length and the rest the code. A length of 0x3f means a 32-bit
		// length follows. For example, header 0x0040 is code 1 with an empty body.
		tagLength = header & 0x3f;
		if (tagLength == 0x3f)
			tagLength = readInt();
		// This also rejects a 32-bit length that reads as negative. The exception is the one the
		// constructor catches.
		if (tagLength < 0 || tagLength > data.length - pos)
			throw new ArrayIndexOutOfBoundsException(pos);
		return header >> 6;
	}

	/**
	 * Returns the character with that id, or null.
	 */
	SCharacter FindCharacter(int id) {
		for (SCharacter character = characters; character != null; character = character.next)
			if (character.id == id)
				return character;
		return null;
	}

	/**
	 * Adds a character whose data starts at the current position.
	 */
	private SCharacter define(int id, int type, Rect bounds) {
		SCharacter character = new SCharacter();
		character.player = this;
		character.id = id;
		character.type = type;
		character.bounds = bounds;
		character.dataOffset = pos;
		// Characters are prepended, so FindCharacter searches the newest first.
		character.next = characters;
		characters = character;
		return character;
	}

	/**
	 * Brings the display list to the frame (0-based; -1 is before the first), rewinding when it lies behind.
	 *
	 * @return the frame reached, the last one where the movie ends sooner
	 */
	int DrawFrame(int target) {
		if (readError != 0)
			return frame;
		// Going back frees everything and replays from the first tag.
		if (target < frame) {
			displayList.FreeAll();
			frame = -1;
			pos = firstTag;
		}
		while (frame < target && pos < data.length) {
			int start = pos;
			int code = readTag();
			int end = pos + tagLength;
			if (code == 0) {
				// The position stays on the end tag, so later calls stop there as well.
				pos = start;
				break;
			}
			tag(code, end);
			// The next tag starts at end, however much of the body the tag read.
			pos = end;
		}
		return frame;
	}

	/**
	 * Runs one tag whose body ends at the given offset.
	 */
	private void tag(int code, int end) {
		int id;
		switch (code) {
		case 1:
			frame++;
			break;
		case 2:
		case 11:
			id = readU16();
			// The first definition of an id wins; later ones are ignored.
			if (FindCharacter(id) == null) {
				Rect bounds = readRect();
				define(id, code == 2 ? SCharacter.shapeChar : SCharacter.textChar, bounds);
			}
			break;
		case 4:
			SCharacter character = FindCharacter(readU16());
			int depth = readU16();
			Matrix matrix = readMatrix();
			ColorTransform colorTransform = null;
			// The color transformation is optional and read only when body bytes remain.
			if (pos < end) {
				colorTransform = new ColorTransform();
				readColorTransform(colorTransform);
			}
			if (character != null)
				displayList.PlaceObject(character, depth, matrix, colorTransform);
			break;
		case 5:
			// The first field is skipped; the object is removed by depth.
			readU16();
			displayList.RemoveObject(readU16());
			break;
		case 6:
			id = readU16();
			if (FindCharacter(id) == null) {
				try {
					Bitmap bitmap = new Bitmap(displayList, jpeg(end));
					// A failed decode leaves the id undefined, so a later tag may define it.
					define(id, SCharacter.bitsChar, new Rect()).content = bitmap;
				} catch (IOException e) {
					// A bitmap that cannot be decoded is left out.
				}
			}
			break;
		case 7:
		case 10:
			id = readU16();
			if (FindCharacter(id) == null)
				define(id, code == 7 ? SCharacter.buttonChar : SCharacter.fontChar, new Rect());
			break;
		case 8:
			// Only the offset is kept. The latest tag 8 supplies the tables for every JPEG that
			// follows.
			tablesOffset = pos;
			tablesLength = end - pos;
			break;
		case 9:
			displayList.SetBackgroundColor(readRgb(), 1);
			break;
		case 12:
			queue(pos);
			break;
		case 14:
			id = readU16();
			if (FindCharacter(id) == null) {
				int flags = data[pos++] & 0xff;
				int samples = readInt();
				Sound sound = new Sound(flags, samples, data, pos);
				character = define(id, SCharacter.soundChar, new Rect());
				// A sound with other flag bits, or one that fails to prepare, is defined with no
				// content and never plays.
				if (sound.getFlagBits() == 0x10 && sound.prepare())
					character.content = sound;
			}
			break;
		case 15:
			character = FindCharacter(readU16());
			int[] loops = new int[1];
			int[] sync = new int[1];
			readSoundInfo(loops, sync, replaying);
			if (!replaying && character != null && character.content instanceof Sound) {
				Sound sound = (Sound) character.content;
				// A sync of 2 stops the sound, 1 starts it only if idle, and otherwise it plays
				// repeated.
				if (sync[0] == 2)
					sound.stop();
				else if (sync[0] == 1)
					sound.playIfIdle(loops[0]);
				else
					sound.playRepeated(loops[0]);
			}
			break;
		case 23:
			character = FindCharacter(readU16());
			// Only the offset is stored; the transformation is read from it later.
			if (character != null)
				character.colorTransformOffset = pos;
			break;
		default:
			break;
		}
	}

	/**
	 * The JPEG image of a DefineBits tag that starts at the current position: the tables without their end
	 * marker, then the tag's data without its start marker.
	 */
	private byte[] jpeg(int end) {
		int start = pos;
		int tablesEnd = tablesOffset + tablesLength;
		if (tablesLength > 0) {
			// With tables present, the end marker FF D9 of the tables and the start marker FF D8
			// of the data are dropped. For example, 100 table bytes and 500 data bytes give 98 +
			// 498 = 596.
			if (tablesLength >= 2 && data[tablesEnd - 2] == (byte) 0xff && data[tablesEnd - 1] == (byte) 0xd9)
				tablesEnd -= 2;
			if (end - start >= 2 && data[start] == (byte) 0xff && data[start + 1] == (byte) 0xd8)
				start += 2;
		}
		// With no tables, both table offsets are 0 and only the tag's data is copied.
		byte[] image = new byte[tablesEnd - tablesOffset + end - start];
		System.arraycopy(data, tablesOffset, image, 0, tablesEnd - tablesOffset);
		System.arraycopy(data, start, image, tablesEnd - tablesOffset, end - start);
		return image;
	}

	/**
	 * Queues the action records that start at the offset, unless frames are being replayed.
	 */
	private void queue(int offset) {
		if (replaying)
			return;
		SParser records = new SParser();
		records.data = data;
		records.pos = offset;
		// A zero code ends the records. A code with bit 7 set carries a 16-bit body length.
		while (data[records.pos] != 0) {
			if (nActions == actions.length)
				actions = Arrays.copyOf(actions, 2 * nActions);
			actions[nActions++] = records.pos;
			if ((data[records.pos++] & 0x80) != 0) {
				int length = records.readU16();
				records.pos += length;
			}
		}
	}

	/**
	 * Told before a button changes state, while it still holds the old one: a release, down to over, queues the
	 * actions that follow the button's records.
	 */
	void buttonChanging(SObject button, int state) {
		// Only a release, down to over, queues actions.
		if (button.state != SCharacter.downState || state != SCharacter.overState)
			return;
		SParser records = new SParser();
		records.data = data;
		records.pos = button.character.dataOffset;
		// The button records end at a zero byte. Each record is 5 bytes and a matrix, and the + 1
		// below skips the terminator.
		while (data[records.pos] != 0) {
			// Flags, character id and depth, then the matrix.
			records.pos += 5;
			records.readMatrix();
		}
		queue(records.pos + 1);
	}
}
