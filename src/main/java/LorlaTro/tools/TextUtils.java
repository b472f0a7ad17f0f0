package LorlaTro.tools;

import LorlaTro.tools.java.AbstractObjectPool;
import LorlaTro.tools.java.MutableString;

import java.util.Enumeration;
import java.util.Vector;

import platforms.base.IPoolable;
import platforms.base.ResourceManager;

/**
 * TextUtils handles break measurements on strings for word wrapping.<br>
 * </br>
 * Methods/fields with "Letter" in the name refer to a single character in the passed MutableString.<br>
 * "Line" refers to an entire row/line of text between line breaks.
 */
public final class TextUtils
{
	public static final class LineBreaks implements IPoolable
	{
		public MutableString Text;
		/** True when {@link Text} was created by TextUtils. */
		private boolean StringOwner = false;
		
		public Vector LineBreaks = new Vector(); //<LineBreak>
		/** True when this {@code LineBreaks} was created for the cache, and should not be recycled. */
		private boolean Cached;
		
		/**
		 * Creates a new, blank {@code LineBreaks}.
		 */
		private LineBreaks()
		{
			resetToNew();
		}
		
		public void resetToNew()
		{
			Cached = false;
			// Every LineBreak goes back to its pool. The text is recycled only when this object
			// owns it; otherwise only the reference is dropped.
			Vector breaks = LineBreaks;
			int len = breaks.size();
			for (int i = 0; i < len; i++)
				LineBreakPool.recycle((LineBreak)breaks.elementAt(i));
			LineBreaks.removeAllElements();
			if (StringOwner)
				ResourceManager.MutableStringPool.recycle(Text);
			else
				Text = null;
			StringOwner = false;
		}
	}
	
	public static final class LineBreak implements IPoolable
	{
		/** The starting index into the source string, inclusive. */
		public int BreakStartIndex;
		/** The ending index into the source string, exclusive. */
		public int BreakEndIndex;
		/** If true, a dash is added after the last character of the line between {@link #BreakStartIndex} and {@link #BreakEndIndex}. */
		public boolean AddDash = false;
		/** The new word-wrap offset. */
		private int NewOffset;
		
		private LineBreak() { }
		
		public void resetToNew()
		{
			//Marker values allow for easier visual detection of reset fields vs. new fields.
			//Most of these will be assigned new values.
			BreakStartIndex = 0xAAAAAAAA;
			BreakEndIndex = 0xBBBBBBBB;
			NewOffset = 0xCCCCCCCC;
			AddDash = false;
		}
		
		public void copyFrom(LineBreak source)
		{
			BreakStartIndex = source.BreakStartIndex;
			BreakEndIndex = source.BreakEndIndex;
			AddDash = source.AddDash;
			//NewOffset is not included in copy.
		}
	}
	
	private static final AbstractObjectPool LineBreaksPool = new AbstractObjectPool()
	{
		protected IPoolable newObject() { return new LineBreaks(); }
	};
	private static final AbstractObjectPool LineBreakPool = new AbstractObjectPool()
	{
		protected IPoolable newObject() { return new LineBreak(); }
	};
	
	private static final int ARRAY_LETTER_DESC_CHAR = 0;
	private static final int ARRAY_LETTER_DESC_OFFSET = 1;
	private static final int ARRAY_LETTER_DESC_WIDTH = 2;
	private static final int ARRAY_LETTER_DESC_SPACE = 3;
	
	/**
	 * Indexes into the triples stored by generateDescriptorHashtable, which drop the leading char,
	 * so each is one below its ARRAY_LETTER_DESC_* counterpart.
	 */
	private static final int LETTER_WIDTH = 1;
	private static final int LETTER_OFFSET = 0;
	private static final int LETTER_SPACE = 2;
	private static final char MARGIN_MEASURE_CHAR = 'i';
	
	private static final int BROKEN_LINE_TEXT = 0;
	private static final int BROKEN_LINE_NEW_OFFSET = 1;
	
	/** One letter descriptor table per font, keyed by character. */
	private static IntHashtable[] myLetterDescriptors = null;
	
	/**
	 * Contains previously generated, wrapped {@code LineBreaks}, keyed by a hash of font, text and width.
	 */
	private static final IntHashtable WordWrapCache = new IntHashtable();
	private static final int WORD_WRAP_CACHE_LIMIT = 50;
	
	/**
	 * Loads the logical font descriptors for all fonts. {@code ResourceManager.getLogicalFontDescriptors} will be
	 * called.<br/>
	 * Recreates all LetterDescriptor hash table entries.
	 */
	public static void initializeDescriptors()
	{
		int[][][] descs = ResourceManager.getLogicalFontDescriptors();
		// Fonts are indexed by their position in the descriptor array, and every table is rebuilt.
		myLetterDescriptors = new IntHashtable[descs.length];
		for (int i = 0; i < descs.length; i++)
		{
			myLetterDescriptors[i] = generateDescriptorHashtable(descs[i]);
		}
	}
	
	/**
	 * Splits {@code result}'s {@code Text} field into sections based on the characters in {@code separators}.<br/>
	 * {@link LineBreak#BreakStartIndex} will be specified.<br/>
	 * {@link LineBreak#BreakEndIndex} will be specified.<br/>
	 * New LineBreaks will be appended in the order they occur.<br/>
	 * The initial contents of {@code result.LineBreaks} will not be removed.<br/>
	 * Does nothing if {@code result}, its {@code Text} or {@code separators} is null or empty.
	 * 
	 * @param separators Each character to search for.
	 * @param result Holds the text to split and receives the breaks.
	 */
	public static void split(char[] separators, LineBreaks result)
	{
		if (result == null || result.Text == null || result.Text.length() == 0 || separators == null ||
			separators.length == 0)
			return;
		
		MutableString text = result.Text;
		Vector lineBreaks = result.LineBreaks;
		if (lineBreaks == null)
		{
			lineBreaks = new Vector();
			result.LineBreaks = lineBreaks;
		}
		
		// Example: "a\n\nb" gives [0,1), [2,2), [3,4). Consecutive separators make empty breaks,
		// and a trailing separator makes a final empty break.
		int curPos = findFirstMatch(text, 0, separators);
		int prevPos = 0;
		while (curPos != -1)
		{
			LineBreak lineBreak = (LineBreak)LineBreakPool.get();
			lineBreak.BreakStartIndex = prevPos;
			lineBreak.BreakEndIndex = curPos;
			
			lineBreaks.addElement(lineBreak);
			
			//Selects the start of the next word, rather than separator, as the new startingIndex.
			prevPos = curPos + 1;
			
			curPos = findFirstMatch(text, prevPos, separators);
		}
		
		LineBreak lineBreak = (LineBreak)LineBreakPool.get();
		lineBreak.BreakStartIndex = prevPos;
		lineBreak.BreakEndIndex = text.length();
		
		lineBreaks.addElement(lineBreak);
	}
	
	/**
	 * Finds the first occurrence of any of {@code separators} in {@code text}.
	 * 
	 * @param startIndex 0-based.
	 * @return The index of the first match at or after {@code startIndex}, or -1 if there is none.
	 */
	public static int findFirstMatch(MutableString text, int startIndex, char[] separators)
	{
		if (text == null || text.length() == 0 || startIndex >= text.length() || separators == null || separators.length == 0)
			return -1;
		
		int temp;
		// Integer.MAX_VALUE marks "no match yet"; the smallest index over all separators wins.
		int curPos = Integer.MAX_VALUE;
		for (int i = 0; i < separators.length; i++)
		{
			temp = text.indexOf(separators[i], startIndex);
			if (temp < curPos && temp != -1)
				curPos = temp;
		}
		if (curPos == Integer.MAX_VALUE)
			curPos = -1;
		return curPos;
	}
	
	
	
	/**
	 * Replaces all Windows line endings found in {@code text} with UNIX line endings written to {@code result}.<br/>
	 * {@code result} is cleared automatically.<br/>
	 * Does nothing if {@code text} is null or empty, or {@code result} is null.
	 */
	public static final void normalizeNewlines(MutableString text, MutableString result)
	{
		if (text == null || text.length() == 0 || result == null)
			return;
		
		result.resetToNew();
		int curPos = text.indexOf("\r\n");
		if (curPos == -1)
			result.append(text);
		else
		{
			int startIndex = 0;
			while (curPos != -1)
			{
				//Text:    The apples and pears\r\nThe crab apples.
				//This "takes" the segment "The apples and pears" (ends at \r), but not "\r\n"
				if (startIndex < curPos)
					result.append(text, startIndex, curPos);
				result.append("\n");
				
				// Skips both "\r" and "\n". A lone '\r' is copied unchanged. Example: "ab\r\ncd"
				// becomes "ab\ncd".
				startIndex = curPos + 2;
				curPos = text.indexOf("\r\n", startIndex);
			}

			if (startIndex < text.length())
				result.append(text, startIndex);	
		}
	}
	
	/**
	 * Splits the text into lines at newline characters, after normalizing line endings to "\n".<br/>
	 * When {@code wrap} is true, the lines are also word-wrapped to {@code logicalWidth}, and the result is cached
	 * if {@code cacheResult} is true.
	 */
	public static LineBreaks wrapWords(short fontId, MutableString text, int logicalWidth, boolean wrap, boolean cacheResult)
	{
		LineBreaks result;
		// Null text yields an empty LineBreaks from the pool, never null.
		if (text == null)
			result = (LineBreaks)LineBreaksPool.get();
		else
		{
			int requestHash = 0;
			if (wrap)
			{
				// Font, text hash and width are chained so a change in any of them gives a
				// different key.
				requestHash = SuperMath.FNV1a(fontId);
				requestHash = SuperMath.FNV1a(SuperMath.FNV1a(requestHash, text.hashCode()), logicalWidth);
				
				if (WordWrapCache.containsKey(requestHash))
				{
					result = (LineBreaks)WordWrapCache.get(requestHash);
					// Different requests can share a hash, so a hit is used only when the stored
					// text equals text; otherwise the result is rebuilt and stored under the same
					// hash.
					if (text.equals(result.Text))
						return result;
				}
			}
			
			MutableString normalized = ResourceManager.getMutableString();
			normalizeNewlines(text, normalized);
			
			LineBreaks splitLines = (LineBreaks)LineBreaksPool.get();
			splitLines.Text = normalized;
			splitLines.StringOwner = true;
			split(LINE_SEPARATORS, splitLines);
			
			if (wrap)
			{
				result = (LineBreaks)LineBreaksPool.get();
				result.Text = normalized;
				result.StringOwner = true;
				// The normalized string moves to result, so recycling splitLines below does not
				// recycle the string result still uses.
				splitLines.StringOwner = false;
				
				int maxWidth = logicalWidth - getTextFrameMargin(fontId, logicalWidth);
				for (int i = 0; i < splitLines.LineBreaks.size(); i++)
				{
					LineBreak line = (LineBreak)splitLines.LineBreaks.elementAt(i);
					//Fast-copy, do not require measurement or processing.
					if (line.BreakEndIndex - line.BreakStartIndex == 0)
					{
						LineBreak lineResult = (LineBreak)LineBreakPool.get();
						lineResult.copyFrom(line);
						
						result.LineBreaks.addElement(lineResult);
					}
					else
					{
						LineBreak lineResult;
						// Each breakNextLine call sets NewOffset at least one letter past
						// lineOffset, so this loop ends.
						for (int lineOffset = line.BreakStartIndex; lineOffset < line.BreakEndIndex; lineOffset = lineResult.NewOffset)
						{
							lineResult = (LineBreak)LineBreakPool.get();
							breakNextLine(normalized, lineOffset, line.BreakEndIndex, maxWidth, fontId, lineResult);
							
							result.LineBreaks.addElement(lineResult);
						}
					}
				}
				
				LineBreaksPool.recycle(splitLines);
				
				if (cacheResult)
				{
					// At WORD_WRAP_CACHE_LIMIT entries every cached result is recycled and the
					// cache emptied before the new one is added.
					if (WordWrapCache.size() >= WORD_WRAP_CACHE_LIMIT)
					{
						//reset cache entries
						Enumeration e = WordWrapCache.elements();
						while (e.hasMoreElements())
							LineBreaksPool.recycle((LineBreaks)e.nextElement());
						WordWrapCache.clear();
					}
					result.Cached = true;
					// Cached is set first so recycleLineBreaks leaves this result alone. Whatever
					// put returns for requestHash goes back to the pool.
					LineBreaksPool.recycle((LineBreaks)WordWrapCache.put(requestHash, result));
				}
			}
			else result = splitLines;
		}
		return result;
	}
	
	/**
	 * Checks if the content of a LineBreak is a numeric value.
	 * 
	 * @return Whether the content of a LineBreak is a numeric value.
	 * @param text The raw text string.
	 * @param lineBreak The location of the possible numeric value.
	 */
	public static final boolean isValueText(MutableString text, LineBreak lineBreak)
	{
		boolean result = false;
		int startIndex = (lineBreak != null ? lineBreak.BreakStartIndex : 0);
		int endIndex = (lineBreak != null ? lineBreak.BreakEndIndex : text.length());
		// A lone '-' is not a value; otherwise one leading '-' is allowed. Character.isDigit also
		// accepts non-ASCII digits. Example: "-12" is a value, "1.5" and "1-2" are not.
		if (endIndex != startIndex + 1 || text.charAt(startIndex) != '-') //isn't only '-'
		{
			int i = startIndex;
			if (text.charAt(i) == '-')
				i++;
			for (; i < endIndex; i++)
			if (!Character.isDigit(text.charAt(i)))
				return result;
			result = true;
		}
		return result;
	}
	
	/**
	 * Processes part of or an entire line between source {@code startIndex} and {@code endIndex}.<br/>
	 * 
	 * @param line Intended for one entire line.
	 * @param startIndex The starting index of {@code line} that is to be processed.
	 * @param endIndex The exclusive end index of {@code line}.
	 * @param maxWidth The width to compare against.
	 * @param result Receives the next line break.
	 */
	private static final void breakNextLine(MutableString line, int startIndex, int endIndex, int maxWidth, short fontId, LineBreak result)
	{
		if (logicalStringWidth(fontId, line, startIndex, endIndex, false) <= maxWidth)
		{
			result.BreakStartIndex = startIndex;
			result.BreakEndIndex = endIndex;
			result.NewOffset = result.BreakEndIndex; //same as BreakEndIndex
		}
		else
		{
			// x counts letters from startIndex and stops at the first count that no longer fits.
			// The whole range is known not to fit, so x never passes endIndex - startIndex.
			int x = 1;
			while (logicalStringWidth(fontId, line, startIndex, startIndex + x, false) <= maxWidth)
				x++;
			if (x == 1)
			{
				//Not even one character fits; it is still placed on the line so that the wrap advances.
				result.BreakStartIndex = startIndex;
				result.BreakEndIndex = startIndex + 1;
				result.NewOffset = startIndex + 1;
			}
			else
			{
				// x becomes the absolute index just past the last fitting letter, and charAt(x) is
				// the first letter that did not fit, still inside the range. Example: startIndex
				// 10 and x 5 (four letters fit) give x 14.
				x += startIndex - 1;
				//Search backwards for a break inside the fitting range.
				for (int i = x; i > startIndex; i--)
				{
					//Character i is not included.
					int firstClass = identifyCharacter(line.charAt(i - 1));
					int secondClass = identifyCharacter(line.charAt(i));
					
					//Always break before or after a preferred break char.
					if (firstClass == CHAR_CLASS_PREFERRED_BREAK)
					{
						result.NewOffset = i;
						// Whitespace at the break is left off the line but skipped through
						// NewOffset; other break chars such as ',' or '-' stay at the line end.
						if (isWhitespace(line.charAt(i - 1)))
						{
							result.BreakStartIndex = startIndex;
							result.BreakEndIndex = i - 1;
							return;
						}
						else
						{
							result.BreakStartIndex = startIndex;
							result.BreakEndIndex = i;
							return;
						}
					}
					else if (secondClass == CHAR_CLASS_PREFERRED_BREAK)
					{
						//Include the preferred break char in this line.
						result.NewOffset = i + 1;
						if (isWhitespace(line.charAt(i)))
						{
							result.BreakStartIndex = startIndex;
							result.BreakEndIndex = i;
							return;
						}
						else
						{
							result.BreakStartIndex = startIndex;
							result.BreakEndIndex = i + 1;
							return;
						}
					}
					
					//Break if difference between characters is significant.
					else if (firstClass != secondClass)
					{
						result.BreakStartIndex = startIndex;
						result.BreakEndIndex = i;
						result.NewOffset = i;
						return;
					}
					
					//Break if the text class allows breaks between it.
					else if (canBreakBetween(firstClass, line, i))
					{
						result.BreakStartIndex = startIndex;
						result.BreakEndIndex = i;
						result.NewOffset = i;
						return;
					}
				}
				
				//No break was found: there has only been one class (or only non-breakable CHAR_CLASS_CJK).
				//Force a break inside the word; the positions it returns are relative to startIndex.
				forceBreakBetween(identifyCharacter(line.charAt(startIndex)), fontId, line, startIndex, x - startIndex, maxWidth, result);
				// forceBreakBetween writes positions relative to startIndex.
				result.BreakStartIndex += startIndex;
				result.BreakEndIndex += startIndex;
				result.NewOffset += startIndex;
			}
		}
	}
	
	private static final boolean canBreakBetween(int charClass, MutableString line, int breakPos)
	{
		boolean result = false;
		// Western and number runs never break inside; CJK may break between any two letters unless
		// a rule below forbids it. Any other class throws in default.
		switch (charClass)
		{
		case CHAR_CLASS_NUMBERS_AND_SYMBOLS: //fall-through
		case CHAR_CLASS_WESTERN:
			break;
			
		case CHAR_CLASS_CJK:
			char lastChar = line.charAt(breakPos - 1);
			char firstChar = line.charAt(breakPos);

			//No break between two inseparable characters, after a character that cannot end a line,
			//or before a character that cannot start a line.
			if ("\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(firstChar) != -1 && "\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(lastChar) != -1)
			{
				break;
			}
			else if ("([\uff5b\u3014\u3008\u300a\u300c\u300e\u3010\u3018\u3016\u301d\u2018\u201c\uff5f\u00ab".indexOf(lastChar) != -1)
			{
				break;
			}
			else if ((
				//Japanese characters not allowed to start a line.
				//Symbols and small katakana
				")]\uff5d\u3015\u3009\u300b\u300d\u300f\u3011\u3019\u3017\u301f\u201d\uff60\u00bb\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6" +
				//(Hiragana)
				"\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096" +
				//(Katakana Phonetic Extensions)
				"\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff" +
				"\u3005" +
				"\u303b" +
				"\u2010" +
				"\u30a0" +
				"\u2013" +
				"\u301c" +
				"?!\u203c\u2047\u2048\u2049" +
				"\u30fb\u3001:;" +
				",\u3002.")
				.indexOf(firstChar) != -1)
			{
				break;
			}
			result = true;
			
		// The CJK case falls through to here with result true, so it does not throw.
		default:
			if (!(charClass == CHAR_CLASS_WESTERN || result))
				throw new IllegalArgumentException("Unknown char class: " + charClass);
		}
		return result;
	}
	
	/**
	 * Breaks a word that contains no allowed break, {@code breakPos} characters after {@code startIndex}.<br/>
	 * Western words get a dash. The positions written to {@code result} are relative to {@code startIndex}.
	 */
	private static final void forceBreakBetween(int charClass, short fontId, MutableString line, int startIndex, int breakPos, int maxLineWidth, LineBreak result)
	{
		switch (charClass)
		{
		case CHAR_CLASS_CJK:
		case CHAR_CLASS_NUMBERS_AND_SYMBOLS:
			result.BreakStartIndex = 0;
			result.BreakEndIndex = breakPos;
			result.NewOffset = breakPos;
			break;
		case CHAR_CLASS_WESTERN: //Adding a dash to the line may cause it to exceed the limit.
			//Shave characters off the length until all fits, before adding the dash.
			int actualBreakPos = breakPos;
			result.BreakEndIndex = actualBreakPos;
			// Measured with the dash so the dash is part of the fit. At least one letter is always
			// kept so the wrap advances.
			while (logicalStringWidth(fontId, line, startIndex, startIndex + actualBreakPos, true) > maxLineWidth && actualBreakPos > 0)
			{
				actualBreakPos--;
				result.BreakEndIndex = actualBreakPos;
			}
			//If even one character cannot fit, substitute it anyway.
			if (actualBreakPos == 0)
				result.BreakEndIndex = actualBreakPos = 1;
			
			result.BreakStartIndex = 0;
			result.NewOffset = actualBreakPos;
			result.AddDash = true;
			break;
		default:
			throw new IllegalArgumentException("Unknown char class: " + charClass);
		}
	}
	
	private static final boolean isCJK(char c)
	{
		return
			(c >= '\u4e00' && c <= '\u9fff') ||
			(c >= '\u3400' && c <= '\u4dbf') ||
			(c >= '\uf900' && c <= '\ufaff') ||
			(c >= '\u2e80' && c <= '\u2fdf') ||
			(c >= '\u31c0' && c <= '\u31ef') ||
			(c >= '\u3040' && c <= '\u30ff') ||
			(c >= '\u31f0' && c <= '\u31ff') ||
			(c >= '\uff00' && c <= '\uffef') ||
			"\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(c) != -1 ||
			//Symbols and small katakana
			(")]\uff5d\u3015\u3009\u300b\u300d\u300f\u3011\u3019\u3017\u301f\u201d\uff60\u00bb\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6" +
			//(Hiragana)
			"\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096" +
			//(Katakana Phonetic Extensions)
			"\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff" +
			"\u3005" +
			"\u303b" +
			"\u2010" +
			"\u30a0" +
			"\u2013" +
			"\u301c" +
			"?!\u203c\u2047\u2048\u2049" +
			"\u30fb\u3001:;" +
			",\u3002.").indexOf(c) != -1 ||
			"([\uff5b\u3014\u3008\u300a\u300c\u300e\u3010\u3018\u3016\u301d\u2018\u201c\uff5f\u00ab".indexOf(c)
			!= -1;
	}
	
	private static final boolean isWhitespace(char c)
	{
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}
	
	private static final int CHAR_CLASS_WESTERN = 0;
	private static final int CHAR_CLASS_CJK = 1;
	private static final int CHAR_CLASS_NUMBERS_AND_SYMBOLS = 2;
	private static final int CHAR_CLASS_PREFERRED_BREAK = 3;
	
	private static final int identifyCharacter(char c)
	{
		// Order matters: ',', '.', '!', '?', ':' and ';' also appear in the isCJK lists but are
		// classed as preferred breaks because that test runs first, while brackets such as '(' and
		// ']' are classed as CJK. Other letters at or above 127 count as Western.
		return " \t,-.:;!?".indexOf(c) != -1 ? CHAR_CLASS_PREFERRED_BREAK :
			isCJK(c) ? CHAR_CLASS_CJK :
			c >= 127 || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ? CHAR_CLASS_WESTERN : CHAR_CLASS_NUMBERS_AND_SYMBOLS;
	}
	
	/**
	 * Measures the logical width of a range of {@code text}.
	 * 
	 * @param fontId The specified font ID.
	 * @param text The string.
	 * @param startIndex The starting index, inclusive.
	 * @param endIndex The <b>exclusive</b> ending index of the range to be measured on <code>text</code>:
	 * [startIndex, endIndex)
	 * @param addDash Whether to add a dash '-' character to the string.
	 * @return The logical width of the range, using the font specified by <code>fontId</code>.
	 */
	private static final int logicalStringWidth(short fontId, MutableString text, int startIndex, int endIndex, boolean addDash)
	{
		// initializeDescriptors must run first, and fontId must be below the number of fonts it
		// loaded.
		IntHashtable myFontDescriptor = myLetterDescriptors[fontId];
		int width = 0;
		int[] currentDes;
		int textLength = endIndex - startIndex;
		// The first letter adds its space plus offset, the last letter (or the added dash) adds
		// its width plus offset, and each letter between adds only its space. Example with every
		// letter at offset 1, width 4, space 5: "abc" measures 5+1 + 5 + 4+1 = 16. Letters missing
		// from the font table add nothing.
		if (textLength == 0)
			width = 0;
		else
		{
			//First character
			int[] firstDes = (int[])myFontDescriptor.get(text.charAt(startIndex));
			if (firstDes != null)
			{
				width += firstDes[LETTER_SPACE];
				width += firstDes[LETTER_OFFSET];
			}
			
			// A single letter without a dash is measured by its space plus offset only.
			if (textLength > 1 || addDash)
			{
				//Last character, or the added dash.
				int[] lastDes = (int[])myFontDescriptor.get(addDash ? '-' : text.charAt(endIndex - 1));
				if (lastDes != null)
				{
					width += lastDes[LETTER_WIDTH];
					width += lastDes[LETTER_OFFSET];
				}
			}
			
			int lastCharIndex;
			if (addDash)
			{
				// With a dash the dash is the last glyph, so the real last letter is counted as a
				// middle letter.
				lastCharIndex = endIndex;
			}
			else lastCharIndex = endIndex - 1;
			
			char currentChar;
			for (int i = startIndex + 1; i < lastCharIndex; i++)
			{
				currentChar = text.charAt(i);
				currentDes = (int[])myFontDescriptor.get(currentChar);
				if (currentDes != null)
				{
					width += currentDes[LETTER_SPACE];
				}
			}
		}
		return width;
	}
	
	/**
	 * Returns the margin subtracted from {@code logicalWidth} before wrapping, derived from how many
	 * {@link #MARGIN_MEASURE_CHAR} characters fit in it.
	 */
	private static final int getTextFrameMargin(short fontId, int logicalWidth)
	{
		int width;
		// The font table must contain MARGIN_MEASURE_CHAR.
		int[] measureDesc = (int[])myLetterDescriptors[fontId].get(MARGIN_MEASURE_CHAR);
		width = measureDesc[LETTER_SPACE] + measureDesc[LETTER_OFFSET];
		
		if (logicalWidth <= width)
			return 0; //no margin required.
		width += measureDesc[LETTER_WIDTH] + measureDesc[LETTER_OFFSET];
		
		if (logicalWidth <= width)
			return 1;
		// count is how many 'i' letters fit in logicalWidth, and the margin is half of it rounded
		// up. Example with 'i' at offset 1, width 4, space 5: widths up to 6 give 0, up to 11 give
		// 1, and 31 gives count (31-11)/5+2 = 6, so margin (6+1)/2 = 3.
		int count = (logicalWidth - width) / measureDesc[LETTER_SPACE] + 2;
		return (count + 1) / 2;
	}
	
	private static final IntHashtable generateDescriptorHashtable(int[][] desc)
	{
		IntHashtable result = new IntHashtable();
		for (int i = 0; i < desc.length; i++)
		{
			result.put(
				desc[i][ARRAY_LETTER_DESC_CHAR], //char id
				new int[]{
					desc[i][ARRAY_LETTER_DESC_OFFSET], //offset
					desc[i][ARRAY_LETTER_DESC_WIDTH], //width
					desc[i][ARRAY_LETTER_DESC_SPACE], //space
				}
			);
		}
		
		return result;
	}
	
	/**
	 * Recycles {@code lineBreaks} unless it is null or cached.
	 * @param lineBreaks
	 */
	public static void recycleLineBreaks(LineBreaks lineBreaks)
	{
		// Cached results stay with WordWrapCache and are recycled only when the cache is emptied
		// or their entry is replaced.
		if (lineBreaks != null)
			if (!lineBreaks.Cached)
				LineBreaksPool.recycle(lineBreaks);
	}
	
	/**
	 * '\r' is included so a lone '\r' left after normalizing still ends a line.
	 */
	private static final char[] LINE_SEPARATORS = {'\n', '\r'};
	
}
