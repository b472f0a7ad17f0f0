package LorlaTro.tools;

import platforms.base.IPoolable;

/**
 * Bucket entry of IntHashtable. Its pool resets an entry only when handing it out again, since
 * the table still reads value and next right after recycling one.
 */
final class IntHashtableEntry implements IPoolable
{
	int hash;

	int key;

	Object value;

	IntHashtableEntry next;

	public void resetToNew()
	{
		hash = 0;
		key = 0;
		value = null;
		next = null;
	}
}
