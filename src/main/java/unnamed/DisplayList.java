/*
 * Keeps a list of placed objects, a camera matrix and a dirty rectangle, and acts as an image
 * producer that draws those objects into pixels for one ImageConsumer. Placing, removing or moving
 * objects, changing the camera or the background only grows the dirty area; render later clips to
 * it, turns each visible object's edges into a per-scanline table and scan-converts them. For each
 * scanline the active edges are kept sorted by x, the highest-id color that is switched on fills
 * each span, and rows go into an int or byte buffer that is sent to the consumer in strips. In
 * high-resolution mode all scan coordinates are four times the pixel ones, and four subscanlines
 * are gathered into runs before being blended into one pixel row. Indexed color models map colors
 * through a 4096-cell nearest-palette table, and button objects place or remove child objects read
 * from record data according to their state.
 */
package unnamed;

import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;

/**
 * Public methods that change the list, the camera or the consumer lock this instance, so drawing
 * never sees them half done; isConsumer and startProduction take no lock themselves.
 */
final class DisplayList implements ImageProducer
//***************************************************************************
{
	/**
	 * Scale factors are 16.16 fixed point, as SetCamera builds them, and the translation is in
	 * scan coordinates (pixels, or quarter pixels in high-resolution mode).
	 */
	private Matrix camera = new Matrix();
	/**
	 * ARGB; a value of 0 makes render add no background edges at all.
	 */
	private int backgroundColor = 0xFFFFFFFF;
	/**
	 * SetBackgroundColor ignores colors with a lower depth than this, and FreeAll only resets the
	 * color when the depth is at most 1.
	 */
	private int backgroundDepth;
	boolean highRes = false;					//Anti-aliasing
	/**
	 * Kept in scan coordinates; xmin equal to Integer.MIN_VALUE means nothing needs redrawing.
	 */
	private Rect dirty = new Rect();			//Areas that need redrawing
	/**
	 * PlaceObject prepends, so the list runs from the newest placement to the oldest.
	 */
	private SObject firstObject;				//List of objects to display
	private Flash flash;
	/**
	 * Together with activeButtonState and activeButtonId this lets a button re-placed with the
	 * same id come back in the state it had.
	 */
	SObject activeButton;
	int activeButtonState;
	private int activeButtonId;
	//Used by image consumer
	boolean indexed;
	ColorModel colorModel;
	private int width;
	private int height;
	/**
	 * In pixel coordinates; render pads and clamps it from the dirty area.
	 */
	private Rect updateRect;
	/**
	 * Equal to updateRect, or four times it in high-resolution mode.
	 */
	private Rect scanRect;
	private int bufferSize;
	/**
	 * Set to rowIndex*spanWidth-updateRect.xmin, so a pixel x can index the buffer directly.
	 */
	private int bufferOffset;
	byte[] byteBuffer;
	int[] intBuffer;
	//Used by scan converter
	private int fillStartX;
	private RColor currentColor;
	private RColor colorList;
	/**
	 * Sorted by x; the array doubles when a new edge does not fit.
	 */
	private REdge[] activeEdges;
	private int activeEdgeCount;
	private int activeEdgesCapacity;
	/**
	 * One bucket per scanline of scanRect, indexed by start y relative to scanRect.ymin and
	 * chained through prevEdge.
	 */
	private REdge[] edgeTable;
	private int tableSize;
	private int scanY;
	/**
	 * The pixel row being filled: scanY itself, or scanY/4 in high-resolution mode.
	 */
	int rowY;
	private RRun currentRun;
	private RRun runCursor;
	RRun freeRuns;
	/**
	 * Sum of subsample colors for pixel accIndex, each channel in its own 16-bit field of the
	 * long, as the shifts that unpack it show.
	 */
	private long acc;
	private int accIndex, accCount;
	//
	private int spanWidth, spanY, spanHeight, maxHeight;
	//
	private int nPaletteEntries;
	private int[] paletteSource;
	/**
	 * Palette index for each 4096 color cells, addressed by the top 4 bits of red, green and blue.
	 */
	private byte[] nearestColor;
	private int badColors;
	/**
	 * Best distance per cell while the table is built; released afterwards.
	 */
	private int[] minDist;
	/**
	 * Set when the palette holds more than 100 pure white entries; render then widens every update
	 * to the full image width.
	 */
	boolean fullWidth = false;
	ImageConsumer consumer;
	/**
	 * Set when a new consumer arrives so render sends dimensions, color model and hints first.
	 */
	boolean needsSetup;
	//***************************************************************************
	
	DisplayList(Flash f)
	{
		flash = f;
	}
	//***************************************************************************
	
	void FreeAll()
	{
		// Each dropped object's area is marked dirty so what it covered gets redrawn.
		for (SObject it=firstObject; it!=null; it=it.next)
			dirty.add(it.bounds);
		firstObject = null;
		activeButton = null;
		// A background set with depth 0 or 1 goes back to white; one set deeper survives.
		if (backgroundDepth <= 1)
		{
			backgroundColor = 0xFFFFFFFF;
			backgroundDepth = 0;
		}
	}
	//***************************************************************************
	
	public synchronized void SetCamera(Rect visible, boolean extraRes, int anchor, boolean update)
	{
		Rect imageBox = new Rect(0, 0, width, height);
		// High-resolution scan coordinates are four times the pixel size, so the target box is
		// scaled to match.
		if (extraRes)
		{
			imageBox.xmax *= 4;
			imageBox.ymax *= 4;
		}
		Matrix newCamera = new Matrix();
		// Scale is target size over visible size in 16.16; for a 400 pixel wide image showing 8000
		// units, (400<<16)/8000 gives 3276, about 0.05. The minimum of 16 keeps the divisor from
		// being zero.
		newCamera.a = (int)(((long)Math.max(imageBox.xmax-imageBox.xmin, 16)<<16)/Math.max(visible.xmax-visible.xmin, 16));
		newCamera.d = (int)(((long)Math.max(imageBox.ymax-imageBox.ymin, 16)<<16)/Math.max(visible.ymax-visible.ymin, 16));
		// A low nibble of 1 takes the larger scale, so the visible area fills the image and may be
		// cropped; anything else takes the smaller, so it all fits.
		switch (anchor&0xF)
		{
		case 1:
			newCamera.a = newCamera.d = Math.max(newCamera.a, newCamera.d);
			break;
		default:
			newCamera.a = newCamera.d = Math.min(newCamera.a, newCamera.d);
			break;
		}
		int anchorX,anchorY,screenX,screenY;
		// Bits 0x10 and 0x20 pin the left or right edge of the visible area to the image edge;
		// with neither, the centers line up. Bits 0x40 and 0x80 do the same vertically.
		if ((anchor&0x10) !=0)
		{
			anchorX = visible.xmin;
			screenX = imageBox.xmin;
		}
		else if ((anchor&0x20) !=0)
		{
			anchorX = visible.xmax;
			screenX = imageBox.xmax;
		}
		else
		{
			anchorX = (visible.xmin+visible.xmax)/2;
			screenX = (imageBox.xmin+imageBox.xmax)/2;
		}
		if ((anchor&0x40) !=0)
		{
			anchorY = visible.ymin;
			screenY = imageBox.ymin;
		}
		else if ((anchor&0x80) !=0)
		{
			anchorY = visible.ymax;
			screenY = imageBox.ymax;
		}
		else
		{
			anchorY = (visible.ymin+visible.ymax)/2;
			screenY = (imageBox.ymin+imageBox.ymax)/2;
		}
		// Translation maps the anchor point onto its screen point, rounding the scaled value by
		// adding half of 1<<16; a and d are equal here, so both use a.
		newCamera.tx = screenX-(int)((long)anchorX*newCamera.a+0x8000>>16);
		newCamera.ty = screenY-(int)((long)anchorY*newCamera.a+0x8000>>16);
		// Objects are only recomputed, and the whole image invalidated, when the camera or the
		// resolution mode really changed.
		if (
			newCamera.a != camera.a || 
			newCamera.b != camera.b || 
			newCamera.c != camera.c || 
			newCamera.d != camera.d || 
			newCamera.tx != camera.tx || 
			newCamera.ty != camera.ty || 
			highRes != extraRes)
		{
			highRes = extraRes;
			camera = newCamera;
			updateObjects();
		}
		// Draws at once only if something is dirty; otherwise the image stays as it is.
		if (update && dirty.xmin!=Integer.MIN_VALUE)
			render(true);
	}
	//***************************************************************************
	
	public synchronized void Invalidate()
	{
		// The whole image becomes dirty, in scan coordinates.
		dirty.ymin = dirty.xmin = 0;
		dirty.xmax = width;
		dirty.ymax = height;
		if (highRes)
		{
			dirty.xmax *= 4;
			dirty.ymax *= 4;
		}
	}
	//***************************************************************************

    private void updateObjects()
	{
		// Every object moves with the camera, so the whole image is redrawn.
		Invalidate();
		for (SObject it=firstObject; it!=null; it=it.next)
		{
			// Cached edges are cleared and transform and bounds rebuilt from the object's own
			// matrix followed by the camera.
			it.edges = null;
			it.transform = Matrix.concat(it.matrix, camera);
			it.bounds = it.transform.apply(it.character.bounds);
		}
	}
	//***************************************************************************
	
	public synchronized void SetBackgroundColor(int color, int depth)
	{
		// A lower depth cannot replace the current background, and an identical color and depth
		// changes nothing; otherwise the full image is dirtied since the background spans it.
		if (depth >= backgroundDepth)
			if (backgroundColor != color || depth != backgroundDepth)
			{
				Invalidate();
				backgroundColor = color;
				backgroundDepth = depth;
			}
	}
	//***************************************************************************

    public synchronized void PlaceObject(SCharacter theCharacter, int id, Matrix translation, ColorTransform colorTransform)
	{
		SObject obj = new SObject();
		// New objects go to the head of the list.
		obj.next = firstObject;
		firstObject = obj;
		obj.list = this;
		obj.character = theCharacter;
		obj.id = id;
		obj.matrix = translation;
		obj.colorTransform = colorTransform;
		if (colorTransform != null)
			colorTransform.list = this;
		// Buttons are not drawn themselves; applying their state places their child objects.
		// The active button keeps its state across re-placement by id.
		if (theCharacter.type == SCharacter.buttonChar)
		{
			int state = SCharacter.upState;
			if (id == activeButtonId)
			{
				activeButton = obj;
				state = activeButtonState;
			}
			applyButtonState(obj, state);
			// A button's own bounds are an empty rectangle, so only the children placed by
			// applyButtonState mark dirty areas.
			obj.bounds = new Rect();
		}
		else
		{
			// Object space to image space: the placement matrix first, then the camera.
			obj.transform = Matrix.concat(obj.matrix, camera);
			obj.bounds = obj.transform.apply(theCharacter.bounds);
			dirty.add(obj.bounds);
		}
	}
	//***************************************************************************
	
	public synchronized void RemoveObject(int id)
	{
		SObject prev = null;
		for (SObject obj=firstObject; obj!=null; obj=obj.next)
		{
			if (obj.id == id)
			{
				// A button with a nonzero state still has children placed; setting state 0 removes
				// them, and the recursive call then unlinks the button, whose state is now 0.
				if (obj.state != 0)
				{
					applyButtonState(obj, 0);
					RemoveObject(id);
					if (activeButton == obj)
						activeButton = null;
				}
				else
				{
					// Only objects that were drawn at some point need their area redrawn.
					if (obj.visible)
						dirty.add(obj.bounds);
					if (prev != null)
						prev.next = obj.next;
					else
						firstObject = obj.next;
				}
				// Only the first object with a matching id is removed.
				break;
			}
			else
				prev = obj;
		}
	}
	//***************************************************************************
	
    private void applyButtonState(SObject button, int state)
	{
		// Nothing is read or changed when the state is already current.
		int prevState = button.state;
		if (prevState == state)
			return;
		ScriptPlayer player = button.character.player;
		SParser records = new SParser();
		int offset = button.character.colorTransformOffset;
		SParser transforms = null;
		// Color transforms are read from a second stream in step with the records when the
		// character has one.
		if (offset > 0)
			transforms = new SParser();
		ColorTransform ct = null;
		// Pass 0 removes children shown in the old state but not the new one; pass 1 then places
		// those shown in the new state only, so removals always come before placements.
		for (int pass=0; pass<2; pass++)
		{
			records.data = player.data;
			records.pos = button.character.dataOffset;
			if (transforms != null)
			{
				transforms.data = player.data;
				transforms.pos = offset;
			}
			while (true)
			{
				// Each record begins with a flag byte of the states it appears in; 0 ends the
				// list.
				int flags = records.data[records.pos++]&0xFF;
				if (flags == 0)
					break;
				int charId = records.readU16();
				// Since + binds tighter than |, the child id is charId in the high 16 bits ORed
				// with the low 16 bits of the button id plus the record's second value; charId 3,
				// button 5 and value 2 give 0x30007.
				int newId = (charId<<16)|(button.id&0xFFFF)+records.readU16();
				Matrix newMatrix = records.readMatrix();
				if (offset > 0)
				{
					ct = new ColorTransform();
					transforms.readColorTransform(ct);
				}
				// Flags are compared with both states so children shown in both stay in place
				// untouched.
				boolean newFlag = (flags&state) != 0;
				boolean oldFlag = (flags&prevState) != 0;
				if (pass == 1 && newFlag && !oldFlag)
				{
					SCharacter character = player.FindCharacter(charId);
					if (character != null)
						PlaceObject(character, newId, Matrix.concat(newMatrix, button.matrix), ct);
				}
				else if (pass == 0 && !newFlag && oldFlag)
					RemoveObject(newId);
			}
			// prevState was read once at the start, so setting the state after pass 0 does not
			// change what pass 1 compares against.
			button.state = state;
		}
	}
	//***************************************************************************
	
	public synchronized boolean SetButtonState(SObject object, int state)
	{
		// Reports whether any button state was applied, so the caller can decide to redraw.
		boolean dirty = false;
		if (object != activeButton)
		{
			// Switching to another button first returns the old one to the up state, telling its
			// player before the change is applied.
			if (activeButton != null)
			{
				activeButton.character.player.buttonChanging(activeButton, SCharacter.upState);
				applyButtonState(activeButton, SCharacter.upState);
				dirty = true;
			}
			activeButton = object;
			if (activeButton != null)
			{
				activeButton.character.player.buttonChanging(activeButton, state);
				applyButtonState(activeButton, state);
				dirty = true;
			}
		}
		else if (activeButton != null && activeButton.state != state)
		{
			activeButton.character.player.buttonChanging(activeButton, state);
			applyButtonState(activeButton, state);
			dirty = true;
		}
		// The state and id are remembered so PlaceObject can restore them if the button is placed
		// again.
		if (activeButton != null)
		{
			activeButtonState = state;
			activeButtonId = activeButton.id;
		}
		else
			activeButtonId = 0;
		return dirty;
	}
	//***************************************************************************
	
	public synchronized SObject HitButton(int x, int y)
	{
		SObject hit = null;
		int hitId = 0;
		// Only buttons with an id above the best hit so far are tested, so the hit with the
		// highest id wins; ids of 0 or below are never chosen.
		for (SObject it=firstObject; it!=null; it=it.next)
			if (it.character.type == SCharacter.buttonChar && it.id > hitId)
				if (HitOneButton(it, x, y))
				{
					hit = it;
					hitId = it.id;
				}
		return hit;
	}
	//***************************************************************************
	
	public synchronized boolean HitOneButton(SObject button, int x, int y)
	{
		Point loc = new Point(x, y);
		// Hit points come in pixels and are scaled to match high-resolution scan coordinates.
		if (highRes)
		{
			loc.x *= 4;
			loc.y *= 4;
		}
		ScriptPlayer player = button.character.player;
		SParser parser = new SParser();
		parser.data = player.data;
		parser.pos = button.character.dataOffset;
		while (true)
		{
			int flags = parser.data[parser.pos++]&0xFF;
			if (flags == 0)
				break;
			int charId = parser.readU16();
			int newId = (charId<<16)|(button.id+parser.readU16());
			Matrix newMatrix = parser.readMatrix();
			// The hit test state marks the records used for hit testing.
			if ((flags&SCharacter.hitTestState) != 0)
			{
				SCharacter character = player.FindCharacter(charId);
				if (character != null)
				{
					// A temporary child object, not linked into the list, is built with the same
					// transform a placed child would get, only to run the hit test.
					SObject child = new SObject();
					child.list = this;
					child.character = character;
					child.id = newId;
					child.matrix = Matrix.concat(newMatrix, button.matrix);
					child.transform = Matrix.concat(child.matrix, camera);
					child.bounds = child.transform.apply(character.bounds);
					if (child.hitTest(loc))
						return true;
				}
			}
		}
		return false;
	}
	//***************************************************************************
	
    private final void accumulate(long color, int alpha, int xo, int n)
	{
		// Moving on to a new pixel writes out the finished one; the sum covers 16 subsamples, so
		// dividing by 16 gives the pixel value.
		if (accIndex != xo)
		{
			if (accCount > 0)
			{
				int col = (int)((acc/16)>>24)&0xFF000000 |
					(int)((acc/16)>>16)&0xFF0000 |
					(int)((acc/16)>>8)&0xFF00|(int)(acc/16)&0xFF;
				writePixel(accIndex, col);
				acc = 0;
				accCount = 0;
			}
			accIndex = xo;
		}
		// n is the number of subsample columns this run covers in the pixel; accCount only tells
		// whether anything was added.
		acc += color*n;
		accCount += alpha*n;
	}
	//***************************************************************************
	
    private final void writePixel(int xo, int color)
	{
		// Indexed output stores the nearest palette entry, looked up per pixel.
		if (indexed)
			byteBuffer[xo+bufferOffset] = (byte)nearestPaletteIndex(color);
		else
			intBuffer[xo+bufferOffset] = color;
	}
	//***************************************************************************
	
    private final void fillSpan(int min, int max, RColor color)
	{
		// Spans are clipped to the update rectangle, so callers may pass wider ranges.
		if (min < updateRect.xmin)
			min = updateRect.xmin;
		if (max > updateRect.xmax)
			max = updateRect.xmax;
		switch (color.fillType)
		{
		case 0:
			int xo = min+bufferOffset;
			int n = max-min;
			// A solid span that would run past the buffer is dropped.
			if (xo+n > bufferSize)
				break;
			if (indexed)
				while (n-- > 0)
					byteBuffer[xo++] = color.paletteIndex;
			else
				while (n-- > 0)
					intBuffer[xo++] = color.rgb;
			break;
		case 16:
			// The pixel position is shifted left 8 before the gradient matrix applies, and a and b
			// shifted right 8 step one pixel along x.
			Point p = new Point(min<<8, rowY<<8);
			color.matrix.apply(p);
			int dx = color.matrix.a>>8;
			int dy = color.matrix.b>>8;
			for (int x=min; x<max; x++)
			{
				// Linear gradient: the x coordinate in gradient space maps to a ramp index,
				// clamped to 0..256, so ramp must hold at least 257 entries.
				int r = (p.x>>15)+128;
				// For example p.x of 0 gives index 128, the middle of the ramp.
				if (r > 256)
					r = 256;
				else if (r < 0)
					r = 0;
				writePixel(x, color.ramp[r]);
				p.x += dx;
				p.y += dy;
			}
			break;
		case 18:
			p = new Point(min<<8, rowY<<8);
			color.matrix.apply(p);
			dx = color.matrix.a>>8;
			dy = color.matrix.b>>8;
			// The radius is tracked from pixel to pixel: each pixel starts from the previous
			// radius plus the last change, then steps until r*r <= q <= (r+1)*(r+1) or r reaches
			// 256.
			int deltaR = 0;
			// Distance from the gradient center, scaled by >>14 to ramp units and capped at 256.
			int r = Matrix.length(p.x, p.y)>>14;
			if (r > 256)
				r = 256;
			for (int x=min; x<max; x++)
			{
				// q is the squared distance in the same >>14 units, compared against squared radii
				// to avoid a square root per pixel.
				int q = (p.x>>14)*(p.x>>14)+(p.y>>14)*(p.y>>14);
				int rPrev = r;
				r += deltaR;
				if (r < 0)
					r = 0;
				else if (r > 256)
					r = 256;
				while (true)
				{
					if (q < r*r)
					{
						r--;
						continue;
					}
					if (q > (r + 1)*(r + 1) && r < 256)
					{
						r++;
						continue;
					}
					break;
				}
				deltaR = r-rPrev;
				writePixel(x, color.ramp[r]);
				p.x += dx;
				p.y += dy;
			}
			break;
		case 64:
		case 65:
		case 66:
			// Bitmap fills are drawn by the bitmap, which gets the buffer offset to write into.
			color.bitmap.fillSpan(bufferOffset, min, max, color);
			break;
		default:
			break;
		}
	}
	//***************************************************************************
	
    private final void selectColor(int selectX)
	{
		// The visible color is the active color with the highest id; colors whose state became zero
		// are unlinked and their listed cleared so pushColor can add them again.
		RColor maxColor = null;
		RColor last = null;
		for (RColor it=colorList; it!=null; it=it.next)
			if (it.mark != 0)
			{
				if (maxColor == null || it.id > maxColor.id)
					maxColor = it;
				last = it;
			}
			else
			{
				if (last != null)
					last.next = it.next;
				else
					colorList = it.next;
				it.listed = false;
			}
		// When the visible color changes, the span since fillStartX is finished with the old
		// color, in runs or straight to the buffer.
		if (currentColor != maxColor)
		{
			if (currentColor != null)
				if (highRes)
					fillRuns(fillStartX, selectX);
				else
					fillSpan(fillStartX, selectX, currentColor);
			currentColor = maxColor;
			fillStartX = selectX;
		}
	}
	//***************************************************************************
	
    private final void pushColor(RColor color, int pushX)
	{
		if (currentColor != null)
		{
			// A newly active color replaces the current one only if its id is higher; the finished
			// span up to pushX is filled with the old color first.
			if (color.id > currentColor.id)
			{
				if (highRes)
					fillRuns(fillStartX, pushX);
				else
					fillSpan(fillStartX, pushX, currentColor);
				currentColor = color;
				fillStartX = pushX;
			}
		}
		else
		{
			currentColor = color;
			fillStartX = pushX;
		}
		// listed keeps a color from being linked into colorList twice.
		if (!color.listed)
		{
			color.listed = true;
			color.next = colorList;
			colorList = color;
		}
	}
	//***************************************************************************
	
    private final void fillRuns(int min, int max)
	{
		// Calls for one subscanline arrive in increasing x, so the search starts where the last
		// one stopped instead of at the first run.
		RRun run = runCursor;
		if (run!=null && run.xmin<max)
		{
			do
			{
				if (run.xmax >= min)
				{
					// Runs are split at min and max so exactly [min, max) receives the color; a
					// run of 0..40 filled from 10 to 20 becomes 0..10, 10..20 with the color
					// added, and 20..40.
					if (run.xmin < min)
						run = run.split(this, min);
					while (run!=null && run.xmin<max)
					{
						if (run.xmax > max)
						{
							runCursor = run.split(this, max);
							run.add(currentColor);
							return;
						}
						run.add(currentColor);
						run = run.next;
					}
					runCursor = run;
					return;
				}
				run = run.next;
			}
			while (run != null);
			// No run reaches min, so later calls on this subscanline have nothing left to fill.
			runCursor = null;
		}
	}
	//***************************************************************************
	
    private final void flushRuns()
	{
		// Runs now hold four subscanlines, the pixel row scanY/4.
		rowY = scanY/4;
		acc = 0;
		accCount = 0;
		// An index no pixel can have, so the first accumulate call writes nothing out.
		accIndex = -32000;
		RRun run = currentRun;
		while (true)
		{
			if (run.count > 0)
			{
				// A fully covered solid run (count of 4) absorbs following runs of the same color that
				// are also fully covered, so the middle can be filled as one span.
				if (
					run.uniform &&
					run.count == 4)
				while (
					run.next != null && 
					run.next.uniform &&
					run.next.colors[0]==run.colors[0] && 
					run.next.count >= 4)
				{
					run.xmax = run.next.xmax;
					run.next = run.next.next;
				}
				// Run ends are in quarter pixels: xmin/4 and xmax/4 are pixel columns, and the low
				// two bits are the subsample columns inside the partly covered end pixels.
				int min = run.xmin/4;
				int mod1 = run.xmin&3;
				int max = run.xmax/4;
				int mod2 = run.xmax&3;
				long color = run.computeColor(min, rowY);
				// A run inside one pixel adds mod2-mod1 subsample columns to it.
				if (min == max)
					accumulate(color, run.count, min, mod2-mod1);
				else
				{
					if (mod1 > 0)
					{
						// The partly covered left pixel takes the 4-mod1 columns from mod1 to its
						// right edge.
						accumulate(color, run.count, min, 4-mod1);
						min++;
					}
					// Pixels wholly inside the run are written directly; fully covered solid runs
					// use the plain span fill, others are scaled to four columns' worth and
					// divided by 16 as in accumulate.
					if (min < max)
						if (!run.uniform || run.count != 4)
							if (run.special)
							{
								// Special runs compute a color per pixel rather than one for the
								// whole run.
								for (int x=min; x<max; x++)
								{
									long filtered = (run.computeColor(x, rowY)*4)/16;
									int col = (int)(filtered>>24)&0xFF000000 | (int)(filtered>>16)&0xFF0000 | (int)(filtered>>8)&0xFF00|(int)filtered&0xFF;
									writePixel(x, col);
								}
							}
							else
							{
								long filtered = (4*color)/16;
								int col = (int)(filtered>>24)&0xFF000000 | (int)(filtered>>16)&0xFF0000 | (int)(filtered>>8)&0xFF00|(int)filtered&0xFF;
								for (int x=min; x<max; x++)
									writePixel(x, col);
							}
						else
							fillSpan(min, max, run.colors[0]);
					// The partly covered right pixel starts a new sum that a following run may add
					// to.
					if (mod2 > 0)
					{
						if (run.special)
							color = run.computeColor(max, rowY);
						accumulate(color, run.count, max, mod2);
					}
				}
			}
			if (run.next == null)
				break;
			run = run.next;
		}
		// Every run of the row goes back to the free list in one step, by linking the last run to
		// it.
		run.next = freeRuns;
		freeRuns = currentRun;
		currentRun = null;
		// The last pending pixel of the row has no later pixel to trigger its write, so it is
		// written here.
		if (accCount > 0)
		{
			int col = (int)((acc/16)>>24)&0xFF000000 | (int)((acc/16)>>16)&0xFF0000 | (int)((acc/16)>>8)&0xFF00 | (int)(acc/16)&0xFF;
			writePixel(accIndex, col);
			acc = 0;
			accCount = 0;
		}
	}
	//***************************************************************************
	
    private final void addEdges(REdge edge)
	{
		while (edge != null)
		{
			// Edges wholly above or below the scan rectangle are skipped; an edge starting above
			// it goes into bucket 0 so it is active from the first scanline.
			if (edge.y0<=scanRect.ymax && edge.y1>scanRect.ymin)
			{
				int offset = edge.y0-scanRect.ymin;
				if (offset < 0)
					offset = 0;
				edge.prevEdge = edgeTable[offset];
				edgeTable[offset] = edge;
			}
			edge = edge.nextEdge;
		}
	}
	//***************************************************************************
	
    private final void initSpan()
	{
		// Strips start at buffer row 0, so bufferOffset maps pixel x of the first row to index 0.
		bufferOffset = -updateRect.xmin;
		spanWidth = updateRect.xmax-updateRect.xmin;
		spanHeight = 0;
		// Rows that fit in the buffer per strip; a 50000 int buffer and a 400 pixel span give 125
		// rows.
		maxHeight = bufferSize/spanWidth;
		spanY = updateRect.ymin;
	}
	//***************************************************************************
	
    private final void nextSpanRow()
	{
		spanHeight++;
		// A full buffer is sent before the next row would overflow it.
		if (spanHeight >= maxHeight)
			flushSpan();
		bufferOffset = spanHeight*spanWidth-updateRect.xmin;
	}
	//***************************************************************************
	
    private final void flushSpan()
	{
		// The buffer is sent as one block of spanHeight rows, starting at column updateRect.xmin
		// and row spanY.
		if (spanHeight > 0)
			if (indexed)
				consumer.setPixels(updateRect.xmin, spanY, spanWidth, spanHeight, colorModel, byteBuffer, 0, spanWidth);
			else
				consumer.setPixels(updateRect.xmin, spanY, spanWidth, spanHeight, colorModel, intBuffer, 0, spanWidth);
		spanY += spanHeight;
		spanHeight = 0;
	}
	//***************************************************************************
	
    private final void scanConvert()
	{
		initSpan();
		// Walks scanlines in scan coordinates, four per pixel row in high-resolution mode.
		for (scanY=scanRect.ymin; scanY<scanRect.ymax; scanY++)
		{
			// Edges starting on this scanline are set up and inserted so the active list stays
			// sorted by x.
			for (REdge edge=edgeTable[scanY-scanRect.ymin]; edge!=null; edge=edge.prevEdge)
			{
				edge.init(scanY);
				if (activeEdgeCount == activeEdgesCapacity)
				{
					activeEdgesCapacity *= 2;
					REdge[] temp = new REdge[activeEdgesCapacity];
					System.arraycopy(activeEdges, 0, temp, 0, activeEdgeCount);
					activeEdges = temp;
				}
				int i = activeEdgeCount;
				while (true)
				{
					if (i==0 || activeEdges[i-1].x < edge.x)
						break;
					activeEdges[i] = activeEdges[i-1];
					i--;
				}
				activeEdges[i] = edge;
				activeEdgeCount++;
			}
			// Edges that crossed since the last line are re-sorted by bubble passes; a pass that
			// leaves no swapped pair still out of order behind it ends the loop, as does running
			// out of passes.
			int n = activeEdgeCount-1;
			while (true)
			{
				boolean changed = false;
				for (int j=0; j<n; j++)
					if (activeEdges[j].x > activeEdges[j+1].x)
					{
						REdge edgeCopy = activeEdges[j];
						activeEdges[j] = activeEdges[j+1];
						activeEdges[j+1] = edgeCopy;
						if (!changed && j>0 && activeEdges[j-1].x>activeEdges[j].x)
							changed = true;
					}
				if (n-- <= 0)
					break;
				if (!changed)
					break;
			}
			if (highRes)
			{
				// One run spans the whole scan width at the start of each pixel row; free runs are
				// reset and reused.
				if (currentRun == null)
				{
					if (freeRuns != null)
					{
						currentRun = freeRuns;
						freeRuns = currentRun.next;
						currentRun.next = null;
						currentRun.count = 0;
						currentRun.special = false;
						currentRun.uniform = true;
					}
					else
						currentRun = new RRun();
					currentRun.xmin = scanRect.xmin;
					currentRun.xmax = scanRect.xmax;
				}
				// Each subscanline fills runs from the leftmost run onward.
				runCursor = currentRun;
			}
			else
				rowY = scanY;
			int i = 0;
			for (n=0; n<activeEdgeCount; n++)
			{
				REdge edge = activeEdges[n];
				// Type 1 and 0 edges toggle a color's fill state on each crossing (even-odd); type
				// 2 adds the edge winding step, so the color stays on until the winding sum returns
				// to zero.
				switch (edge.kind)
				{
				case 1:
					RColor color = edge.leftColor;
					if (color.mark != 0)
					{
						color.mark = 0;
						if (color == currentColor)
							selectColor(edge.x);
					}
					else
					{
						color.mark = 1;
						pushColor(color, edge.x);
					}
					break;
				case 0:
					color = edge.leftColor;
					if (color.mark != 0)
					{
						color.mark = 0;
						if (color == currentColor)
							selectColor(edge.x);
					}
					else
					{
						color.mark = 1;
						pushColor(color, edge.x);
					}
					color = edge.rightColor;
					if (color.mark != 0)
					{
						color.mark = 0;
						if (color == currentColor)
							selectColor(edge.x);
					}
					else
					{
						color.mark = 1;
						pushColor(color, edge.x);
					}
					break;
				case 2:
					color = edge.leftColor;
					if (color.mark == 0)
					{
						color.mark += edge.step;
						pushColor(color, edge.x);
					}
					else
					{
						color.mark += edge.step;
						if (color.mark == 0)
						{
							if (color == currentColor)
								selectColor(edge.x);
						}
					}
				}
				// Edges that reach beyond the next scanline are advanced and kept, packed to the
				// front of the array in order; finished edges are dropped.
				if (edge.y1>scanY+1)
				{
					edge.advance(scanY+1);
					activeEdges[i++] = edge;
				}
			}
			activeEdgeCount = i;
			if (highRes)
			{
				// Every fourth subscanline completes a pixel row, which is blended and then moved
				// past in the buffer.
				if ((scanY&3) == 3)
				{
					flushRuns();
					// Drawing stops as soon as there is no consumer, leaving the rest of the
					// rectangle unsent.
					if (consumer == null)
						return;
					nextSpanRow();
				}
			}
			else
			{
				if (consumer == null)
					return;
				nextSpanRow();
			}
		}
		if (consumer != null)
			flushSpan();
		// The pool of free runs is dropped after each pass.
		freeRuns = null;
	}
	//***************************************************************************

    final int paletteColor(int index) //index 0-255
	{
		return paletteSource[index];
	}
	//***************************************************************************
	
    final int nearestPaletteIndex(int color)
	{
		//Lookup by the top 4 bits of each channel
		int nearest = nearestColor[(color&0xF00000)>>12 | (color&0xF000)>>8 | (color&0xF0)>>4];
		return (nearest&0xFF);
	}
	//***************************************************************************

    private final int absDiff(int a, int b)
	{
		int diff = a-b;
		if (diff < 0)
			return -diff;
		return diff;
	}
	//***************************************************************************
	
    private final void searchNearest(int color, int index, int radius)
	{
		// Only cells within radius of the color's own cell on each 4-bit axis are checked.
		int r1 = (color>>16)&0xFF;
		int g1 = (color>>8)&0xFF;
		int b1 = color&0xFF;
		int r1x = r1>>4;
		int g1x = g1>>4;
		int b1x = b1>>4;
		int rMin = Math.max(0, r1x-radius);
		int rMax = Math.min(15, r1x+radius);
		int gMin = Math.max(0, g1x-radius);
		int gMax = Math.min(15, g1x+radius);
		int bMin = Math.max(0, b1x-radius);
		int bMax = Math.min(15, b1x+radius);
		for (int r=rMin; r<=rMax; r++)
		{
			// A cell's sample value is its index shifted left 4, except 15, which maps to 255 so
			// pure white and full channels are reached.
			int r1r = r == 15 ? 255 : r<<4;
			for (int g=gMin; g<=gMax; g++)
			{
				int g1g = g == 15 ? 255 : g<<4;
				// Distance is the sum of absolute channel differences.
				int dist = absDiff(r1r, r1)+absDiff(g1g, g1);
				int offset = (r<<8)|(g<<4);
				for (int b=bMin; b<=bMax; b++)
				{
					int b1b = b == 15 ? 255 : b<<4;
					int fullOffset = offset|b;
					int fullDist = dist+absDiff(b1b, b1);
					// Only a strictly smaller distance replaces an entry, so on ties the lower
					// palette index found first stays.
					if (fullDist < minDist[fullOffset])
					{
						// 50000 marks a cell with no candidate yet; badColors counts those left.
						if (minDist[fullOffset] == 50000)
							badColors--;
						minDist[fullOffset] = fullDist;
						nearestColor[fullOffset] = (byte)index;
					}
				}
			}
		}
	}
	//***************************************************************************
	
    private final void buildNearestCache()
	{
		if (nearestColor==null || minDist==null)
		{
			nearestColor = new byte[4096];
			minDist = new int[4096];
		}
		for (int i=0; i<4096; i++)
			minDist[i] = 50000;
		badColors = 4096;
		// Search radius grows from 3 to 15 cells, rescanning the whole palette each time, until
		// every cell has a candidate.
		for (int sq=3; sq<16; sq++)
		{
			if (badColors <= 0)
				break;
			for (int i=0; i<nPaletteEntries; i++)
				searchNearest(paletteSource[i], i, sq);
		}
		minDist = null;
	}
	//***************************************************************************
	
	public synchronized boolean UpdateImageSize(int w, int h)
	{
		// Returns whether the size changed; the color model stays as it was.
		if (w==width && h==height)
			return false;
		SetImage(w, h, colorModel);
		return true;
	}
	//***************************************************************************
	
	public synchronized void SetImage(int w, int h, ColorModel cm)
	{
		colorModel = cm;
		width = w;
		height = h;
		// A new size or color model needs the whole image drawn.
		Invalidate();
		if (colorModel instanceof IndexColorModel)
		{
			IndexColorModel source = (IndexColorModel)colorModel;
			nPaletteEntries = source.getMapSize();
			byte[] reds = new byte[nPaletteEntries];
			byte[] greens = new byte[nPaletteEntries];
			byte[] blues = new byte[nPaletteEntries];
			source.getReds(reds);
			source.getGreens(greens);
			source.getBlues(blues);
			paletteSource = new int[nPaletteEntries];
			int i,whiteCount=0;
			for (i=0; i<nPaletteEntries; i++)
			{
				paletteSource[i] = 0xff000000|((reds[i]&0xFF)<<16)|((greens[i]&0xFF)<<8)|(blues[i]&0xFF);
				if (paletteSource[i] == 0xFFFFFFFF)
					whiteCount++;
			}
			// A palette with more than 100 pure white entries is replaced by default RGB output,
			// and the recursive call takes the non-indexed branch.
			if (whiteCount > 100)
			{
				fullWidth = true;
				SetImage(w, h, ColorModel.getRGBdefault());
				return;
			}
			indexed = true;
			buildNearestCache();
			// Buffers are reallocated only when missing or smaller than 4 rows; size is capped
			// unless flash.fullBuffer is set.
			if (byteBuffer==null || bufferSize<4*width)
			{
				// The buffer holds the whole image if it fits under the cap, otherwise as many
				// rows as the cap allows, in strips.
				bufferSize = width*height;
				if (bufferSize>100000 && !flash.fullBuffer)
					bufferSize = 100000;
				byteBuffer = new byte[bufferSize];
				intBuffer = null;
			}
		}
		else
		{
			// Any non-indexed model is replaced by default RGB, matching the packed ARGB ints
			// written to intBuffer.
			colorModel = ColorModel.getRGBdefault();
			indexed = false;
			if (intBuffer==null || bufferSize<4*width)
			{
				bufferSize = width*height;
				if (bufferSize > 50000 && !flash.fullBuffer)
					bufferSize = 50000;
				byteBuffer = null;
				intBuffer = new int[bufferSize];
			}
			paletteSource = null;
			nearestColor = null;
		}
	}
	//***************************************************************************
	
	boolean flushDirty()
	{
		// Draws only the dirty area, and reports whether it drew.
		if (dirty.xmin != Integer.MIN_VALUE)
		{
			render(true);
			return true;
		}
		return false;
	}

	synchronized void gotoFrame(ScriptPlayer anim, int frame)
	{
		// The previous frame is drawn with replaying set before the target frame, with pending actions
		// discarded each time.
		anim.replaying = true;
		anim.nActions = 0;
		anim.DrawFrame(frame-1);
		anim.replaying = false;
		anim.nActions = 0;
		anim.DrawFrame(frame);
	}

	synchronized int drawFrame(ScriptPlayer anim, int frame)
	{
		return anim.DrawFrame(frame);
	}
	//***************************************************************************
	
	public synchronized void addConsumer(ImageConsumer c)
	{
		// Only one consumer is kept; a different one replaces it and needs the setup calls again.
		if (c != consumer)
		{
			consumer = c;
			needsSetup = true;
		}
	}
	//***************************************************************************
	
	public boolean isConsumer(ImageConsumer c)
	{
		return consumer == c;
	}
	//***************************************************************************
	
	public synchronized void removeConsumer(ImageConsumer c)
	{
		if (consumer == c)
			consumer = null;
	}
	//***************************************************************************
	
	public void startProduction(ImageConsumer c)
	{
		addConsumer(c);
		// A new consumer is always sent the whole image.
		render(false);
	}
	//***************************************************************************
	
	public void requestTopDownLeftRightResend(ImageConsumer c)
	{
		//Do nothing
	}
	//***************************************************************************
	
    private synchronized void render(boolean update)
	{
		// With no consumer nothing is drawn and only a repaint is requested.
		if (consumer == null)
		{
			flash.repaint();
			return;
		}
		if (needsSetup)
		{
			// consumer is checked after each setup call, since it can be null by the time the call
			// returns.
			consumer.setDimensions(width, height);
			if (consumer == null)
				return;
			consumer.setColorModel(colorModel);
			if (consumer == null)
				return;
			consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.SINGLEPASS);
			needsSetup = false;
		}
		if (consumer == null)
			return;
		if (!update)
			updateRect = new Rect(0, 0, width, height);
		else
		{
			// The dirty area is in scan coordinates; it is brought to pixels, padded by 2 pixels
			// on each side and clamped to the image.
			updateRect = new Rect(dirty);
			if (highRes)
			{
				updateRect.xmin /= 4;
				updateRect.ymin /= 4;
				updateRect.xmax /= 4;
				updateRect.ymax /= 4;
			}
			updateRect.xmin -= 2;
			updateRect.xmax += 2;
			updateRect.ymin -= 2;
			updateRect.ymax += 2;
			updateRect.xmin = Math.max(updateRect.xmin, 0);
			updateRect.xmax = Math.min(updateRect.xmax, width);
			updateRect.ymin = Math.max(updateRect.ymin, 0);
			updateRect.ymax = Math.min(updateRect.ymax, height);
			// An empty result is marked with Integer.MIN_VALUE so nothing is drawn.
			if (updateRect.xmin >= updateRect.xmax || updateRect.ymin >= updateRect.ymax)
				updateRect.ymin=updateRect.ymax=updateRect.xmin=updateRect.xmax=Integer.MIN_VALUE;
		}
		// The dirty area is cleared before drawing, so areas dirtied later start a new update.
		dirty.ymin=dirty.ymax=dirty.xmin=dirty.xmax=Integer.MIN_VALUE;
		if (updateRect.xmin != Integer.MIN_VALUE)
		{
			if (fullWidth)
			{
				updateRect.xmin = 0;
				updateRect.xmax = width;
			}
			if (highRes)
			{
				scanRect = new Rect(updateRect);
				scanRect.xmin *= 4;
				scanRect.xmax *= 4;
				scanRect.ymin *= 4;
				scanRect.ymax *= 4;
			}
			else
				scanRect = updateRect;
			// One bucket beyond the height so an edge starting exactly at ymax still has a slot.
			tableSize = scanRect.ymax-scanRect.ymin+1;
			edgeTable = new REdge[tableSize];
			if (activeEdges == null)
			{
				activeEdgesCapacity = 250;
				activeEdges = new REdge[activeEdgesCapacity];
			}
			activeEdgeCount = 0;
			// Color and edge state from the previous draw is reset.
			colorList = null;
			currentColor = null;
			fillStartX = 0;
			for (SObject it=firstObject; it!=null; it=it.next)
			{
				// Only objects touching the scan rectangle are turned into edges and marked
				// visible.
				if (it.bounds.intersects(scanRect))
				{
					it.render();
					it.visible = true;
					addEdges(it.edges);
				}
			}
			// The background is two vertical edges along the scan rectangle with the lowest id, so
			// any shape covers it.
			if (backgroundColor != 0)
			{
				REdge a = new REdge();
				REdge b = new REdge();
				RColor color = new RColor(this, backgroundColor);
				color.id = 0;
				b.nextEdge = a;
				Point p1 = new Point(scanRect.xmin, scanRect.ymin);
				Point p2 = new Point(scanRect.xmin, scanRect.ymax);
				b.setLine(p1, p2);
				p1.x = p2.x = scanRect.xmax;
				a.setLine(p1, p2);
				a.kind = b.kind = 1;
				a.leftColor = b.leftColor = color;
				addEdges(b);
			}
			scanConvert();
			consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
			// Width and height passed on are one pixel larger than the update rectangle.
			flash.imageChanged(true, updateRect.xmin, updateRect.ymin,
				updateRect.xmax-updateRect.xmin+1, updateRect.ymax-updateRect.ymin+1);
		}
	}
	//***************************************************************************
}
