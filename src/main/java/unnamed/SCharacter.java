/*
 * Holds one character definition, linked into a list through next. It records a type code from
 * shapeChar to soundChar, the offset of its data within the player's bytes, its bounds and its
 * parsed content. The state constants are single bits that can be combined.
 */
package unnamed;

/**
 * A character defined in the movie.
 */
final class SCharacter {
	SCharacter next;
	ScriptPlayer player;

	/**
	 * The character's id.
	 */
	int id;

	int type;
	int dataOffset;
	Rect bounds;
	int extraB;
	int colorTransformOffset;
	Object content;

	public static final int upState = 0x01;
	public static final int overState = 0x02;
	public static final int downState = 0x04;
	public static final int hitTestState = 0x08;
	public static final int shapeChar = 0;
	public static final int bitsChar = 1;
	public static final int buttonChar = 2;
	public static final int fontChar = 3;
	public static final int textChar = 4;
	public static final int soundChar = 5;

	SCharacter() {
	}
}
