/*
 * Wraps one StringBuilder that the append calls grow in place and resetToNew empties, so a pooled
 * instance starts blank. hashCode and equals compare characters rather than identity, so two
 * instances holding the same text match as map keys; changing the text after it has been used as a
 * key changes its hash.
 */
package LorlaTro.tools.java;

import platforms.base.IPoolable;

/**
 * Poolable, appendable string. Equality and hash code follow the contents, so it can key caches.
 */
public final class MutableString implements IPoolable
{
	private final StringBuilder myBuffer = new StringBuilder();

	public MutableString append(String s)
	{
		myBuffer.append(s);
		return this;
	}

	public MutableString append(int i)
	{
		myBuffer.append(i);
		return this;
	}

	public MutableString append(MutableString s)
	{
		myBuffer.append(s.myBuffer);
		return this;
	}

	/** Appends s from start to its end. */
	public MutableString append(MutableString s, int start)
	{
		// Copies s from start up to its current length; a start past that length makes
		// StringBuilder throw IndexOutOfBoundsException.
		myBuffer.append(s.myBuffer, start, s.length());
		return this;
	}

	/** Appends s from start (inclusive) to end (exclusive). */
	public MutableString append(MutableString s, int start, int end)
	{
		myBuffer.append(s.myBuffer, start, end);
		return this;
	}

	public char charAt(int index)
	{
		return myBuffer.charAt(index);
	}

	public int length()
	{
		return myBuffer.length();
	}

	public int indexOf(char c, int from)
	{
		// A negative from counts as 0, and a from at or past the end finds nothing and returns -1.
		for (int i = Math.max(from, 0); i < myBuffer.length(); i++)
		{
			if (myBuffer.charAt(i) == c)
				return i;
		}
		return -1;
	}

	public int indexOf(String s)
	{
		return myBuffer.indexOf(s);
	}

	public int indexOf(String s, int from)
	{
		return myBuffer.indexOf(s, from);
	}

	public void resetToNew()
	{
		myBuffer.setLength(0);
	}

	public String toString()
	{
		return myBuffer.toString();
	}

	public int hashCode()
	{
		int h = 0;
		for (int i = 0; i < myBuffer.length(); i++)
		{
			// Uses the same base-31 rolling hash as String.hashCode, e.g. "ab" gives 31*97+98 =
			// 3105.
			h = 31 * h + myBuffer.charAt(i);
		}
		return h;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof MutableString))
			return false;
		StringBuilder other = ((MutableString) o).myBuffer;
		// Buffers of different lengths can never match, so the character loop is skipped for them.
		if (other.length() != myBuffer.length())
			return false;
		for (int i = 0; i < myBuffer.length(); i++)
		{
			if (other.charAt(i) != myBuffer.charAt(i))
				return false;
		}
		return true;
	}
}
