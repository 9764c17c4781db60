package unnamed;

/**
 * Parses SWF objects.
 */
class SParser {
    /**
     * The SWF file or the symbol being processed.
     */
    byte[] data;

    /**
     * The index of the next byte to be fetched.
     */
    int pos;

    int spare;

    /**
     * The last byte fetched. Its lower bits are the bits that have not been read yet.
     */
    int bitBuf;

    /**
     * The number of bits left to read from the current byte.
     */
    int bitCount;

    /**
     * Returns the unsigned 16-bit integer starting at the current position and advances.
     *
     * @return the 16-bit number
     */
    final int readU16() {
		// Little-endian: bytes 0x34 0x12 give 0x1234.
		int result = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
		pos += 2;
		return result;
	}

	/**
	 * Fetches a signed 16-bit integer starting at the current position and advances.
	 */
	final int readS16() {
		int count = readU16();
		// Sign-extends, so 0xFFFE becomes -2.
		if ((count & 0x8000) != 0)
			count |= 0xffff0000;
		return count;
	}

	/**
	 * Returns a four-byte (32-bit) number starting from the current position and advances the position.
	 */
	final int readInt() {
		int value = (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8) |
			((data[pos + 2] & 0xff) << 16) | ((data[pos + 3] & 0xff) << 24);
		pos += 4;
		return value;
	}

	/**
	 * Fetches a color transformation from the current position and advances.
	 */
	void readColorTransform(ColorTransform transform) {
		// Bit fields start on a byte boundary; unread bits of the previous byte are dropped.
		this.bitCount = 0;
		this.bitBuf = 0;

		/*
		 * The next two bit flags specify whether RGB multipliers and RGB add terms are present.
		 */
		transform.flags = readBits(2);
		// Every term uses this same width, from 0 to 15 bits.
		int n = readBits(4);

		/*
		 * If there are multipliers, get the RGB values in the color set. Otherwise, assume these are just neutral
		 * terms.
		 */
		if ((transform.flags & 1) != 0) {
			transform.ra = readSignedBits(n);
			transform.ga = readSignedBits(n);
			transform.ba = readSignedBits(n);
		} else
			transform.ra = transform.ga = transform.ba = 0x100;

		/*
		 * If the add terms are there, read them. Otherwise, assume that they are zero.
		 */
		if ((transform.flags & 2) != 0) {
			transform.rb = readSignedBits(n);
			transform.gb = readSignedBits(n);
			transform.bb = readSignedBits(n);
		} else
			transform.rb = transform.gb = transform.bb = 0;
	}

	/**
	 * Fetches a 24-bit RGB value from the current position and advances.
	 */
	final int readRgb() {
		// Alpha is always forced to opaque.
		return 0xff000000 |
			((data[pos++] & 0xff) << 16) |
			((data[pos++] & 0xff) << 8) |
			(data[pos++] & 0xff);
	}

	/**
	 * Fetches a rectangle from the current position and advances.
	 */
	final Rect readRect() {
		this.bitCount = 0;
		this.bitBuf = 0;

		/*
		 * Get how many bits per horizontal and vertical component are there.
		 */
		int nbits = readBits(5);

		/*
		 * Now read the limits.
		 */
		Rect rect = new Rect();
		rect.xmin = readSignedBits(nbits);
		rect.xmax = readSignedBits(nbits);
		rect.ymin = readSignedBits(nbits);
		rect.ymax = readSignedBits(nbits);
		return rect;
	}

	/**
	 * Fetches a matrix from the current position and advances.
	 */
	final Matrix readMatrix() {
		this.bitCount = 0;
		this.bitBuf = 0;

		Matrix matrix = new Matrix();

		if (readBits(1) != 0) {
			/*
			 * Scaling is present. Get the scaling factor bits.
			 */
			int nbits = readBits(5);
			matrix.a = readSignedBits(nbits);
			matrix.d = readSignedBits(nbits);
		} else
			matrix.d = matrix.a = 0x10000;

		if (readBits(1) != 0) {
			/*
			 * The rotation terms are also present. Fetch them.
			 */
			int nbits = readBits(5);
			matrix.b = readSignedBits(nbits);
			matrix.c = readSignedBits(nbits);
		} else
			matrix.b = matrix.c = 0;

		/*
		 * Read the translation.
		 */
		int nbits = readBits(5);
		matrix.tx = readSignedBits(nbits);
		matrix.ty = readSignedBits(nbits);
		return matrix;
	}

	/**
	 * Reads the null-terminated string at the current position and advances past it.
	 */
	final String readString() {
		/*
		 * Start by counting the number of non-zero bytes.
		 */
		int i = 0;
		int k = this.pos;
		// A missing terminator runs off the array and throws. Each byte maps directly to one char.
		while (data[this.pos++] != 0)
			i++;
		this.pos = k;

		/*
		 * Use the number of non-zero bytes to create a char array.
		 */
		char[] buf = new char[i];
		// Also consumes the terminator, so pos ends just past it.
		for (k = 0; ; ) {
			char c = (char) (data[this.pos++] & 0xff);
			if (k == i)
				break;
			buf[k++] = c;
		}
		return new String(buf);
	}

	/**
	 * Fetches bits from the current position and advances.
	 *
	 * @param n number of bits to read
	 * @return value of bits
	 */
	final int readBits(int n) {
		// Bits are read most significant first. bitBuf keeps its unread bits in its low bitCount
		// bits. With bitBuf=0b101, bitCount=3 and next byte 0xC0, reading 5 bits gives 0b10111 and
		// leaves 6 bits.
		int bits = 0;
		int rest;
		while ((rest = n - bitCount) > 0) {
			bits |= bitBuf << rest;
			n -= bitCount;
			bitBuf = data[pos++] & 0xff;
			bitCount = 8;
		}
		bits |= bitBuf >>> -rest;
		bitCount -= n;
		// Clears the bits just consumed, which keeps readBits(0) returning 0.
		bitBuf &= 255 >>> (8 - bitCount);
		return bits;
	}

	/**
	 * Fetches a signed bit field from the current position and advances.
	 */
	final int readSignedBits(int nbits) {
		int v = readBits(nbits);
		// Sign-extends from the top bit read: 0b110 in 3 bits gives -2. With nbits 0 the value is
		// 0.
		if ((v & (1<<(nbits-1))) != 0)
			v |= (-1<<nbits);
		return v;
	}

	/**
	 * Reads or skips the sound info record at the current position: its sync flags into sync[0], its loop count
	 * (1 when none is given) into loops[0].
	 */
	final void readSoundInfo(int[] loops, int[] sync, boolean skip) {
		/*
		 * Read the flags byte.
		 */
		int flags = data[pos++] & 0xff;

		// Both branches must consume exactly the same bytes, or the following data is misread.
		if (skip) {
			/*
			 * Nothing is needed. Skip the data.
			 */
			if ((flags & 0x01) != 0)
				readInt();
			if ((flags & 0x02) != 0)
				readInt();
			if ((flags & 0x04) != 0)
				readU16();

			if ((flags & 0x08) != 0) {
				/*
				 * Fetch the record count.
				 */
				int count = data[pos++] & 0xff;

				/*
				 * Skip each record.
				 */
				for (int k = 0; k < count; k++) {
					// Each envelope record is 8 bytes.
					readInt();
					readU16();
					readU16();
				}
			}
		} else {
			// The sync flags are the top four bits of the flags byte.
			sync[0] = flags >> 4;

			if ((flags & 0x01) != 0)
				readInt();
			if ((flags & 0x02) != 0)
				readInt();
			if ((flags & 0x04) != 0)
				loops[0] = readU16();
			else
				loops[0] = 0x1;

			if ((flags & 0x08) != 0) {
				/*
				 * Fetch the record count.
				 */
				int count = data[pos++] & 0xff;

				/*
				 * Skip each record.
				 */
				for (int k = 0; k < count; k++) {
					readInt();
					readU16();
					readU16();
				}
			}
		}
	}

	SParser() {
	}
}
