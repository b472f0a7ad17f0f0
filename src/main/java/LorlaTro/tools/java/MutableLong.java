/*
 * Holds one mutable long; setValue returns this for chaining, and resetToNew zeroes it for reuse.
 */
package LorlaTro.tools.java;

import platforms.base.IPoolable;

/**
 * Poolable long holder.
 */
public final class MutableLong implements IPoolable
{
	public long Value;

	public MutableLong setValue(long value)
	{
		Value = value;
		return this;
	}

	public void resetToNew()
	{
		Value = 0;
	}
}
