package LorlaTro.tools.java;

import platforms.base.IPoolable;

/**
 * Poolable int holder, used as a hashtable value.
 */
public final class MutableInteger implements IPoolable
{
	public int Value;

	public MutableInteger setValue(int value)
	{
		Value = value;
		return this;
	}

	public void resetToNew()
	{
		Value = 0;
	}
}
