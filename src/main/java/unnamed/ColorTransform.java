package unnamed;

/**
 * A color transformation: each channel is multiplied by its 8.8 factor, then its add term is added.
 */
final class ColorTransform {
	/**
	 * Bit 0: the multipliers were given; bit 1: the add terms were given.
	 */
	int flags;

	/**
	 * 0x100 is 1.0 in 8.8, so a new transformation leaves colors unchanged.
	 */
	int ra = 0x100, ga = 0x100, ba = 0x100;
	int rb, gb, bb;

	/**
	 * The display list of the object that the transformation belongs to, whose palette a solid color is matched to.
	 */
	DisplayList list;

	/**
	 * Applies the transformation to the fill, whatever its type; a bitmap fill keeps its colors.
	 */
	void apply(RColor color) {
		// A solid fill is reset rather than edited, so its palette match follows the new color.
		if (color.fillType == 0)
			color.reset(list, transform(color.rgb));
		else if (color.ramp != null)
			for (int k = 0; k < color.ramp.length; k++)
				color.ramp[k] = transform(color.ramp[k]);
	}

	private int transform(int argb) {
		// Alpha is kept as it is.
		return (argb & 0xff000000) | channel(argb >> 16, ra, rb) << 16 | channel(argb >> 8, ga, gb) << 8 |
			channel(argb, ba, bb);
	}

	private static int channel(int value, int multiplier, int add) {
		// Clamped to 0..255: 200 times 0x180 gives 300, plus 0, which becomes 255.
		return Math.max(0, Math.min(255, ((value & 0xff) * multiplier >> 8) + add));
	}
}
