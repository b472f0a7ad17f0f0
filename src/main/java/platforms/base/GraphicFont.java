/*
 * Draws text with a bitmap font: each font reads its metrics and per-character texture rectangles
 * from ResourceManager, turns a run of characters into a sprite of textured quads, and draws that
 * sprite with the font image bound. The public draw overloads resolve anchors or wrap text into
 * lines through TextUtils, then all funnel into the per-line draw, which culls off-screen lines
 * and picks per-character number drawing or whole-sentence drawing. Sentence sprites are cached
 * per font under a hash of their characters, bounded by a total letter count, and their
 * descriptors come from and return to an object pool. initializeFonts must run before Fonts is
 * indexed.
 */
package platforms.base;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.tools.Defines;
import LorlaTro.tools.SuperMath;
import LorlaTro.tools.TextUtils;
import LorlaTro.tools.TextUtils.LineBreak;
import LorlaTro.tools.TextUtils.LineBreaks;
import LorlaTro.tools.java.AbstractObjectPool;
import LorlaTro.tools.java.MutableString;

import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL11;

import platforms.Android.tools.GLPerf;
import platforms.Android.tools.ImmutableGLSprite;
import platforms.Android.tools.MruHashCache;
import platforms.Android.tools.Texture;

public class GraphicFont {
	public static final int WRAP = 0;
	public static final int NO_WRAP = 1;
	
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 2;
	
	public static final int menuColor = -65536;
	
	protected int mySpace;
	protected int myTab;
	protected int myHeight;
	protected short myFontId;
	
	public static final int CONST_LETTER_LETTER = 0;
	public static final int CONST_LETTER_POSITION = 1;
	public static final int CONST_LETTER_WIDTH = 2;
	public static final int CONST_LETTER_OFFSET = 3;
	public static final int CONST_LETTER_SPACE = 4;
	public static final int CONST_LETTER_HEIGHT = 5;
	public static final int CONST_LETTER_U_START = 6;
	public static final int CONST_LETTER_V_START = 7;
	public static final int CONST_LETTER_U_END = 8;
	public static final int CONST_LETTER_V_END = 9;
	
	public static GraphicFont[] Fonts = null;
	
	private static final int LETTERS_THRESHOLD = 500;
	
	/**
	 * Field initializers such as mSentencePool run before this body, so the purge strategy built
	 * in phantomCtor can already recycle into the pool.
	 */
	public GraphicFont(short fontId) {
		int[] desc = ResourceManager.getFontDescriptor(fontId);
		mySpace = desc[ResourceManager.FONT_SPACE_SIZE];
		myTab = desc[ResourceManager.FONT_TAB_SIZE];
		myHeight = desc[3];
		myFontId = fontId;
		phantomCtor(fontId);
	}
	
	public void draw(GraphicsEx g, MutableString text, int x, int y, int anchor, boolean isValueText) {
		if (text.length() == 0) {
			return;
		}

		if(((anchor&LEFT)&(anchor&RIGHT)&(anchor&HCENTER)) != 0) {
			throw new IllegalArgumentException(ResourceManager.Strings[49]);
		}
		
		if(((anchor&TOP)&(anchor&BOTTOM)&(anchor&VCENTER)) != 0) {
			throw new IllegalArgumentException(ResourceManager.Strings[49]);
		}
	    
	    // With no vertical flag the text is treated as TOP-anchored, so y stays the top edge; with
	    // no horizontal flag x stays the left edge. Example: RIGHT|BOTTOM at (100, 50), width 40,
	    // height 20, draws from (60, 30).
	    if((anchor & (TOP|BOTTOM|VCENTER)) == 0) {
	        anchor |= TOP;
	    }
	    
	    if((anchor & RIGHT) != 0) {
	        x -= stringWidth(text);
	    } else if((anchor & HCENTER) != 0) {
	        x -= stringWidth(text) / 2;
	    }
	    
	    if((anchor & BOTTOM) != 0) {
	        y -= getHeight();
	    }else if((anchor & VCENTER) != 0) {
	        y -= (getHeight()/2);
	    }
	    
	    draw(g, text, null, x, y, isValueText);
	}
	
	public void draw(GraphicsEx g, MutableString text, int x, int y, int width, int height, int alignment, boolean wrap, boolean isValueText) {
		// cursorX starts at x and is never changed for ALIGN_LEFT, so left-aligned lines all start
		// at x.
		int cursorX = x, cursorY;
		
		if (text.length() == 0) {
			return;
		}

		if (alignment != ALIGN_LEFT && alignment != ALIGN_CENTER && alignment != ALIGN_RIGHT) {
			throw new IllegalArgumentException(ResourceManager.Strings[48]);
		}

		// The wrap width handed to TextUtils is the box width scaled by a fixed factor over
		// AbstractCanvas.InternalWidth; value text is passed with the last flag cleared.
		LineBreaks finalLines = TextUtils.wrapWords(myFontId, text, Defines.unPrecise(2304000L) * width / AbstractCanvas.InternalWidth, wrap, !isValueText);
		int len = finalLines.LineBreaks.size();
		for (int i = 0 ; i < len ; ++i) {
			LineBreak currentLine = (LineBreak)finalLines.LineBreaks.elementAt(i);
			// Lines are stacked at exactly one font height apart, with no line gap. Example:
			// centered, box width 200 and a 120-wide line give cursorX = x + 40.
			cursorY = y + (getHeight() * i);
			int lineWidth = stringWidth(finalLines.Text, currentLine);
			
			if (alignment == ALIGN_RIGHT) {
				cursorX = x + (width - lineWidth);
			} else if (alignment == ALIGN_CENTER) {
				cursorX = x + (width - lineWidth) / 2;
			}

			draw(g, finalLines.Text, currentLine, cursorX, cursorY, isValueText);
		}
		// The wrapped lines are handed back to TextUtils here, so finalLines must not be read
		// after this call.
		TextUtils.recycleLineBreaks(finalLines);
	}
	
	public int getLineGap() {
		return 0;
	}
	
	public int getHeight() {
		return myHeight;
	}
	
	public int getSpace() {
		return mySpace;
	}
	
	public int stringWidth(MutableString text) {
		return stringWidth(text, null);
	}
	
	/**
	 * Wraps the text to maxWidth and returns the width of the widest resulting line, measured with
	 * the same stringWidth rule as drawing.
	 */
	public int stringWidth(MutableString text, int offset, int maxWidth) {
		int max = 0;
		
		LineBreaks lines = TextUtils.wrapWords(myFontId, text, Defines.unPrecise(Defines.internalToLogicalX(maxWidth)), true, false);
		int len = lines.LineBreaks.size();
		for (int i = 0 ; i < len ; ++i) {
			LineBreak b = (LineBreak)lines.LineBreaks.elementAt(i);
			
			int length = stringWidth(lines.Text, b);
			if (length > max) {
				max = length;
			}
		}
		
		TextUtils.recycleLineBreaks(lines);
		
		return max;
	}
	
	public int stringHeight(MutableString text, int offset, int maxWidth) {
		if (text.length() == 0){
			return getHeight();
		}else{
			LineBreaks lines = TextUtils.wrapWords(myFontId, text, Defines.unPrecise(Defines.internalToLogicalX(maxWidth)), true, false);
			int size = lines.LineBreaks.size();
			TextUtils.recycleLineBreaks(lines);

			// Example: three wrapped lines at height 20 with the zero gap give 60; empty text
			// still reports one line's height.
			return (getHeight() + getLineGap()) * size - getLineGap();
		}
	}	
	
	/**
	 * Used for characters the font has no descriptor for: space and tab advance by the font's
	 * configured widths, any other such character advances by 0.
	 */
	protected int spaceWidth(char letter) {
    	switch (letter) {
		case ' ':
			return mySpace;
		case '\t':
			return myTab;
		default:
			return 0;
		}
	}	
	
	private GraphicFont() {
		this((short)0);
	}
	
	/**
	 * Empties every font's sentence cache, so the next draw of any sentence renders its sprite
	 * again.
	 */
	public static void invalidateAll(){
		if(Fonts != null){
			for (GraphicFont font : Fonts) {
				if(font != null){
					font.mySentenceCache.clear();
				}
			}
		}
	}
	
	/**
	 * TextUtils descriptors are set up before any font is built; each font sits at the index equal
	 * to its id, 0 to 5.
	 */
	public static void initializeFonts() {
		TextUtils.initializeDescriptors();
		Fonts = new GraphicFont[6];
		Fonts[5] = new GraphicFont((short)5);
		Fonts[4] = new GraphicFont((short)4);
		Fonts[3] = new GraphicFont((short)3);
		Fonts[2] = new GraphicFont((short)2);
		Fonts[1] = new GraphicFont((short)1);
		Fonts[0] = new GraphicFont((short)0);
	}

	private short myImageId;
	/**
	 * Maps each character to its quad size, horizontal offset, advance and texture coordinates.
	 */
	private Hashtable<Character, LetterDescriptor> myLettersDescriptor;
	/**
	 * Keyed by the FNV-1a hash of a sentence's characters, so equal text drawn again reuses its
	 * sprite.
	 */
	private MruHashCache<SentenceDescriptor> mySentenceCache;
	
	private AbstractObjectPool mSentencePool = new AbstractObjectPool(1000) {
		@Override
		protected IPoolable newObject() {
			return new SentenceDescriptor();
		}
	};
	
	
	private Hashtable mySplitTextCache = new Hashtable();
	
	private void phantomCtor(short fontId) {
		int[] props = ResourceManager.getFontDescriptor(fontId);
		myImageId = (short)props[ResourceManager.FONT_IMAGE_ID];
		
		int[][] letterDescs = ResourceManager.getFontLetterDescriptors(fontId);
		
		myLettersDescriptor = generateLettersDescriptors(letterDescs);
		
		// The purge strategy keeps a running total of letters across cached sentences; once it
		// reaches LETTERS_THRESHOLD any entry may be evicted, and eviction subtracts its length
		// and returns the descriptor to the pool. Example: cached sentences of 200, 250 and 60
		// letters total 510, which reaches the 500 threshold.
		mySentenceCache = new MruHashCache<SentenceDescriptor>(new MruHashCache.PurgeStrategy<SentenceDescriptor>() {
			private int myLettersCount = 0; 
			
			@Override
			public void onAdd(int key, SentenceDescriptor value) {
				myLettersCount += value.SentenceLength;
			}
			@Override
			public void onClear() {
				myLettersCount = 0;
			}
			@Override
			public void onRemove(int key, SentenceDescriptor value) {
				if (value != null) {
					myLettersCount -= value.SentenceLength;
					mSentencePool.recycle(value);
				}
			}
			@Override
			public boolean canPurge(int key, SentenceDescriptor value) {
				return true;
			}
			@Override
			public boolean thresholdReached() {
				return myLettersCount >= LETTERS_THRESHOLD;
			}
		});
	}
	
	public void draw(GraphicsEx g, MutableString text, LineBreak lineBreak, int x, int y, boolean isValueText) {

		long time = System.currentTimeMillis();
		
		// A null lineBreak means the whole text is one line.
		int startIndex = (lineBreak != null ? lineBreak.BreakStartIndex : 0);
		int endIndex = (lineBreak != null ? lineBreak.BreakEndIndex : text.length());
		int length = endIndex - startIndex;
		
		// Culling uses internal coordinates before the screen offset is added: a line wholly above
		// the top (y + height < 0) or starting below InternalHeight is skipped.
		if (length == 0 || getHeight() + y < 0 || y > BasicCanvas.InternalHeight) {
			return;
		}
		
		x += BasicCanvas.ScreenDrawingOffsetX;
		y += BasicCanvas.ScreenDrawingOffsetY;
		
		if (TextUtils.isValueText(text, lineBreak)) {
			drawNumbers(g, text, lineBreak, x, y);
		} else {
			drawSentence(g, text, lineBreak, x, y, isValueText);
		}
		
		// Records the wall-clock milliseconds spent drawing this line under the font-draw
		// statistic.
		GLPerf.addStat(GLPerf.FONT_DRAW, (int)(System.currentTimeMillis() - time));
	}
	
	private final void drawNumbers(GraphicsEx g, MutableString text, LineBreak lineBreak, int x, int y) {
		int startIndex = (lineBreak != null ? lineBreak.BreakStartIndex : 0); 
		int endIndex = (lineBreak != null ? lineBreak.BreakEndIndex : text.length());
		int currentX = x;
		
		// Each character becomes its own one-character sprite drawn with isValueText set, so none
		// of them enter the sentence cache; the pen advances by the letter's Space and each quad
		// is shifted by its Offset.
		for (int i = endIndex - startIndex, index = startIndex; index < endIndex ; ++index, --i) {
			final LetterDescriptor currentDes = myLettersDescriptor.get(text.charAt(index));
			
			drawSentence(g, text, index, index + 1, currentX + currentDes.Offset, y, true);
			
			currentX += currentDes.Space;
		}
	}
	
	private final void drawSentence(GraphicsEx g, MutableString text, LineBreak lineBreak, int x, int y, boolean isValueText) {
		int startIndex = (lineBreak != null ? lineBreak.BreakStartIndex : 0); 
		int endIndex = (lineBreak != null ? lineBreak.BreakEndIndex : text.length());
		drawSentence(g, text, startIndex, endIndex, x, y, isValueText);
	}
	
	private final void drawSentence(GraphicsEx g, MutableString text, int startIndex, int endIndex, int x, int y, boolean isValueText) {
		SentenceDescriptor desc;
		
		if (!isValueText) {
			// The hash is seeded with FNV1a(0) and folded over each character in the range, so
			// only the characters, not their position in text, decide the cache key.
			int hashCode = SuperMath.FNV1a(0);
			for (int i = startIndex ; i < endIndex; ++i) {
				hashCode = SuperMath.FNV1a(hashCode, text.charAt(i));
			}
			
			desc = mySentenceCache.get(hashCode);
			
			// On a miss a pooled descriptor is filled and cached; a whitespace-only sentence is
			// cached too, with a null sprite.
			if (desc == null) {
				desc = (SentenceDescriptor)mSentencePool.get();
				desc.SentenceLength = endIndex - startIndex;
				desc.Sprite = renderString(text, desc.Sprite, startIndex, endIndex);
				mySentenceCache.put(hashCode, desc);
			}
			
		} else {
			desc = (SentenceDescriptor)mSentencePool.get();
			desc.SentenceLength = endIndex - startIndex;
			// Value text gets a fresh pooled descriptor on every draw and is recycled at the end
			// of this method instead of being cached.
			desc.Sprite = renderString(text, desc.Sprite, startIndex, endIndex);
		}
		
		if (desc.Sprite != null) {
			GL11 gl = GraphicsEx.GL11;
			
			// The font texture is fetched for each draw and released right after the sprite is
			// drawn; a missing texture aborts with an exception.
			final Texture texture = ResourceManager.getImage(myImageId, ResourceManager.FONTS_SUBFOLDER, true);

			if (texture == null) {
				throw new RuntimeException("Invalid font image: "+myImageId);
			}
			
			desc.Sprite.setPosition(x, y);
			desc.Sprite.Texture = texture;
			desc.Sprite.draw();
			
			ResourceManager.releaseImage(myImageId);
		}
		
		if (isValueText) {
			mSentencePool.recycle(desc);
		}
	}
	
	private final ImmutableGLSprite renderString(MutableString text, ImmutableGLSprite sprite, int startIndex, int endIndex) {
		// Only non-whitespace characters are counted, to size a new sprite; a range of only
		// whitespace returns null and nothing is drawn.
		int actualChars = 0;
		long length = endIndex - startIndex;
		
		for (int i = 0 ; i < length ; ++i) {
			if (!Character.isWhitespace(text.charAt(startIndex + i))) {
				++actualChars;
			}
		}
		
		if (actualChars == 0) {
			return null;
		}
		
		// A pooled descriptor's existing sprite is refilled rather than replaced, so only
		// descriptors without one allocate.
		if (sprite == null) {
			sprite = new ImmutableGLSprite(actualChars, null);
		}
		
		int currentX = 0;

		// Letters with a descriptor add a quad at the pen position plus Offset and advance by
		// Space; others advance by spaceWidth. Example: 'A' (Offset 1, Space 10), then a space of
		// width 6, puts 'A' at 1 and the next letter's pen at 16.
		for (int i = 0; i < length ; ++i) {
			char currentChar = text.charAt(startIndex + i);
			LetterDescriptor currentDes = myLettersDescriptor.get(currentChar);
			if (currentDes != null) {
				int realX = currentX + currentDes.Offset;
				int quadIndex = sprite.addQuad(realX, 0, currentDes.Width, currentDes.Height);
				sprite.mapTexture(quadIndex, currentDes.UStart, currentDes.VStart, currentDes.UEnd, currentDes.VEnd);
				currentX += currentDes.Space;
			} else {
				currentX += spaceWidth(currentChar);
			}
		}				
		
		return sprite;
	}
	
	public int stringWidth(MutableString text, LineBreak lineBreak) {
		int result = 0;
		
		int startIndex = (lineBreak != null ? lineBreak.BreakStartIndex : 0);
		int endIndex = (lineBreak != null ? lineBreak.BreakEndIndex : text.length());
		int retVal = 0;
		int textLength = endIndex - startIndex;
		// Width is the first character's Space plus Offset, the Space of every middle character,
		// and the last character's Width plus Offset; a single character counts only Space plus
		// Offset and an empty range gives 0. Example: "AB" with A (Space 10, Offset 1) and B
		// (Width 8, Offset 2) measures 21.
		if( textLength != 0){
			LetterDescriptor firstDes = myLettersDescriptor.get(text.charAt(startIndex));
	    	if(firstDes != null){
	    		retVal += firstDes.Space;
	    		retVal += firstDes.Offset;
	    	}else{
	    		retVal += spaceWidth(text.charAt(startIndex));
	    	}
	    	if(textLength > 1){
		    	LetterDescriptor lastDes = myLettersDescriptor.get(text.charAt(startIndex + textLength - 1));
		    	if(lastDes != null){
		    		retVal += lastDes.Width;
		    		retVal += lastDes.Offset;
		    	}else{
		    		retVal += spaceWidth(text.charAt(startIndex + textLength - 1));
		    	}
	    	}
	    	
	    	for(int i = startIndex + 1; i < startIndex + textLength - 1; ++i){
	    		char currentChar = text.charAt(i);
	    		LetterDescriptor currentDes = myLettersDescriptor.get(currentChar);
	    		if(currentDes != null){
	    			retVal += currentDes.Space;
	    		}else{
	    			retVal += spaceWidth(currentChar);
	    		}
	    	}	
			
			result = retVal;
		}
		
		return result;
	}	
	
	private static Hashtable<Character, LetterDescriptor> generateLettersDescriptors(int[][] initArray) {
		Hashtable<Character, LetterDescriptor> descriptors = new Hashtable<Character, LetterDescriptor>();
		
		// Each row's first entry is the character code; a repeated character keeps the row that
		// comes later.
		for (int i = 0; i < initArray.length; i++) {
			final int[] rawDescriptor = initArray[i];
			descriptors.put((char)rawDescriptor[CONST_LETTER_LETTER], 
					new LetterDescriptor(
							rawDescriptor[CONST_LETTER_WIDTH],
							rawDescriptor[CONST_LETTER_POSITION],
							rawDescriptor[CONST_LETTER_OFFSET],
							rawDescriptor[CONST_LETTER_SPACE],
							rawDescriptor[CONST_LETTER_HEIGHT], 
							(short)rawDescriptor[CONST_LETTER_U_START], 
							(short)rawDescriptor[CONST_LETTER_V_START], 
							(short)rawDescriptor[CONST_LETTER_U_END], 
							(short)rawDescriptor[CONST_LETTER_V_END]));
		}
		
		return descriptors;
	}
	
	static class LetterDescriptor {
		public final int Width;
		public final int Pos;
		public final int Offset;
		public final int Space;
		public final int Height;
		public final short UStart;
		public final short UEnd;
		public final short VStart;
		public final short VEnd;
		
		public LetterDescriptor(int width, int pos, int offset, int space, int height, short ustart, short vstart, short uend, short vend) {
			Width = width;
			Pos = pos;
			Offset = offset;
			Space = space;
			Height = height;
			UStart = ustart;
			UEnd = uend;
			VStart = vstart;
			VEnd = vend;
		}		
	}
	
	/**
	 * Pooled holder of one rendered sentence; resetToNew clears the sprite's content but keeps the
	 * sprite object so renderString can reuse it.
	 */
	private static class SentenceDescriptor implements IPoolable {
	
		public int SentenceLength;
		public ImmutableGLSprite Sprite;
		
		@Override
		public void resetToNew() {
			if (Sprite != null) {
				Sprite.resetToNew();
			}
			SentenceLength = 0;
		}
	}
}
