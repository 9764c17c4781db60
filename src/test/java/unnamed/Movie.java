package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Writes the bytes of a movie, its tags and their records, for the tests.
 */
final class Movie {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int bitBuf, bitCount;
	private int fillBits, lineBits;

	Movie u8(int v) {
		// Bytes start on a byte boundary, so pending bits are flushed first.
		align();
		out.write(v);
		return this;
	}

	Movie u16(int v) {
		return u8(v).u8(v >> 8);
	}

	Movie u32(int v) {
		return u16(v).u16(v >> 16);
	}

	Movie rgb(int v) {
		return u8(v >> 16).u8(v >> 8).u8(v);
	}

	Movie bytes(byte[] b) {
		align();
		out.write(b, 0, b.length);
		return this;
	}

	/**
	 * Writes the low n bits of v, the highest first.
	 */
	Movie bits(int n, int v) {
		for (int k = n - 1; k >= 0; k--) {
			bitBuf = bitBuf << 1 | (v >> k) & 1;
			if (++bitCount == 8)
				align();
		}
		return this;
	}

	Movie align() {
		if (bitCount > 0)
			out.write(bitBuf << (8 - bitCount));
		bitBuf = bitCount = 0;
		return this;
	}

	Movie rect(int xmin, int xmax, int ymin, int ymax) {
		return bits(5, 17).bits(17, xmin).bits(17, xmax).bits(17, ymin).bits(17, ymax).align();
	}

	Movie matrix(int a, int b, int c, int d, int tx, int ty) {
		// Scales are 16.16 fixed point in 24 bits: 1.0 is 0x10000 and magnitudes stay below 128.
		bits(1, 1).bits(5, 24).bits(24, a).bits(24, d);
		if (b != 0 || c != 0)
			bits(1, 1).bits(5, 24).bits(24, b).bits(24, c);
		else
			bits(1, 0);
		return bits(5, 20).bits(20, tx).bits(20, ty).align();
	}

	Movie translate(int tx, int ty) {
		return matrix(0x10000, 0, 0, 0x10000, tx, ty);
	}

	Movie cxform(int ra, int ga, int ba, int rb, int gb, int bb) {
		return bits(2, 3).bits(4, 10).bits(10, ra).bits(10, ga).bits(10, ba).bits(10, rb).bits(10, gb).bits(10, bb)
			.align();
	}

	/**
	 * Starts the records of a shape or glyph.
	 */
	Movie records(int fillBits, int lineBits) {
		this.fillBits = fillBits;
		this.lineBits = lineBits;
		return bits(4, fillBits).bits(4, lineBits);
	}

	Movie move(int x, int y, int fill0, int fill1, int line) {
		// Flags 001111 set a move, both fills and the line; the widths given to records must hold
		// each index.
		return bits(6, 0x0f).bits(5, 17).bits(17, x).bits(17, y).bits(fillBits, fill0).bits(fillBits, fill1)
			.bits(lineBits, line);
	}

	Movie line(int dx, int dy) {
		// A count of 15 means 17-bit deltas, the format adding 2.
		return bits(2, 3).bits(4, 15).bits(1, 1).bits(17, dx).bits(17, dy);
	}

	Movie curve(int cdx, int cdy, int adx, int ady) {
		return bits(2, 2).bits(4, 15).bits(17, cdx).bits(17, cdy).bits(17, adx).bits(17, ady);
	}

	Movie box(int x, int y, int w, int h, int fill0, int fill1, int line) {
		return move(x, y, fill0, fill1, line).line(w, 0).line(0, h).line(-w, 0).line(0, -h);
	}

	Movie end() {
		return bits(6, 0).align();
	}

	/**
	 * Adds a tag with a body.
	 */
	Movie tag(int code, Movie body) {
		byte[] b = body.bytes();
		// Always the long form: 0x3f in the length bits says a 32-bit length follows.
		return u16(code << 6 | 0x3f).u32(b.length).bytes(b);
	}

	Movie tag(int code) {
		return u16(code << 6);
	}

	byte[] bytes() {
		align();
		return out.toByteArray();
	}

	/**
	 * A movie of the given size in pixels at 12 frames a second, made of these tags and an End tag.
	 */
	byte[] movie(int width, int height, int frames) {
		// Appends the End tag to this builder, so call it once.
		byte[] tags = tag(0).bytes();
		Movie header = new Movie().rect(0, width * 20, 0, height * 20).u16(12 << 8).u16(frames);
		byte[] rest = header.bytes(tags).bytes();
		// The file length counts the 8 header bytes too.
		return new Movie().u8('F').u8('W').u8('S').u8(1).u32(rest.length + 8).bytes(rest).bytes();
	}

	/**
	 * The body of a DefineShape tag: one solid fill per color, no lines.
	 */
	static Movie shape(int id, int xmin, int xmax, int ymin, int ymax, int... colors) {
		Movie m = new Movie().u16(id).rect(xmin, xmax, ymin, ymax).u8(colors.length);
		for (int color : colors)
			m.u8(0).rgb(color);
		return m.u8(0);
	}

	static Movie place(int id, int depth, Movie matrix) {
		return new Movie().u16(id).u16(depth).bytes(matrix.bytes());
	}
}
