package LorlaTro.tools;

import LorlaTro.tools.java.AbstractObjectPool;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import platforms.base.IPoolable;

/**
 * Hashtable keyed directly by int, with each key as its own hash. Entries come from a pool and go
 * back to it on remove and clear. Values are never null, because put rejects null.
 */
public final class IntHashtable {
	/**
	 * The number of entries in the hashtable.
	 */
	private int count;

	/**
	 * Load factor in percent. The threshold is capacity * loadFactor / 100 with integer division.
	 */
	private int loadFactor;

	/**
	 * Rehashes the table when count reaches this threshold.
	 */
	private int threshold;

	/**
	 * One cached enumerator per kind. Each call to keys() or elements() resets and returns the
	 * same object, so two enumerations of the same kind cannot run side by side.
	 */
	private IntHashtableEnumerator keysEnum = null;

	private IntHashtableEnumerator elementsEnum = null;

	
	private final AbstractObjectPool myEntryPool;

	private IntHashtableEntry[] table;

	/**
	 * Constructs a new, empty hashtable with the specified initial capacity and the specified load
	 * factor.
	 * 
	 * @param initialCapacity
	 *            the initial number of buckets.
	 * @param loadFactor
	 *            the load factor of the IntHashtable, in percent.
	 * @param entryPoolSize
	 *            the size of the entry pool.
	 * @exception IllegalArgumentException
	 *                if the initial capacity or the load factor is not positive.
	 */
	public IntHashtable(int initialCapacity, int loadFactor, int entryPoolSize) {
		if (initialCapacity <= 0 || loadFactor <= 0)
			throw new IllegalArgumentException();

		this.loadFactor = loadFactor;
		table = new IntHashtableEntry[initialCapacity];
		// With the defaults, 101 * 75 / 100 = 75 entries before the first rehash. A tiny table can
		// give 0, for example capacity 1 and load 75, in which case the first put rehashes
		// straight away.
		threshold = (initialCapacity * loadFactor) / 100;
		
		// The pool builds a new entry only when it has none to hand out.
		myEntryPool = new AbstractObjectPool(entryPoolSize) {

			@Override
			protected IPoolable newObject() {
				return new IntHashtableEntry();
			}
		};
	}

	/**
	 * Constructs a new, empty hashtable with the specified initial capacity and load factor and
	 * the default entry pool size.
	 * 
	 * @param initialCapacity
	 *            the initial number of buckets.
	 * @param loadFactor
	 *            the load factor of the IntHashtable, in percent.
	 */
	public IntHashtable(int initialCapacity, int loadFactor) {
		this(initialCapacity, loadFactor, 100);
	}

	/**
	 * Constructs a new, empty hashtable with the specified initial capacity and default load
	 * factor.
	 * 
	 * @param initialCapacity
	 *            the initial number of buckets.
	 */
	public IntHashtable(int initialCapacity) {
		this(initialCapacity, 75, 100);
	}

	/**
	 * Constructs a new, empty hashtable with a default capacity and load factor.
	 */
	public IntHashtable() {
		this(101, 75, 100);
	}

	/**
	 * Returns the number of keys in this hashtable.
	 * 
	 * @return the number of keys in this hashtable.
	 */
	public int size() {
		return count;
	}

	/**
	 * Returns <code>true</code> if this hashtable maps no keys to values.
	 * 
	 * @return <code>true</code> if this hashtable maps no keys to values; <code>false</code>
	 *         otherwise.
	 */
	public boolean isEmpty() {
		return count == 0;
	}

	/**
	 * Returns an enumeration of the keys in this hashtable.
	 * 
	 * @return an enumeration of the keys in this hashtable.
	 * @see Enumeration
	 * @see #elements
	 */
	public IntHashtableEnumerator keys() {
		// A caching scheme (lazy instantiation of the needed IntHashtableEnumerator
		// singleton).
		if (keysEnum == null)
			keysEnum = new IntHashtableEnumerator(table, true);
		else
			keysEnum.reset();
		return keysEnum;
	}

	/**
	 * Returns an enumeration of the values in this Hashtable. Use the Enumeration methods on the
	 * returned object to fetch the elements sequentially.
	 * 
	 * @return an enumeration of the values in this Hashtable.
	 * @see Enumeration
	 * @see #keys
	 */
	public Enumeration elements() {
		// A caching scheme (lazy instantiation of the needed IntHashtableEnumerator
		// singleton).
		if (elementsEnum == null)
			elementsEnum = new IntHashtableEnumerator(table, false);
		else
			elementsEnum.reset();
		return elementsEnum;
	}

	/**
	 * Tests if some key maps into the specified value in this hashtable.
	 * 
	 * @param value
	 *            a value to search for.
	 * @return <code>true</code> if some key maps to the <code>value</code> argument in this
	 *         hashtable; <code>false</code> otherwise.
	 * @see #containsKey
	 */
	public boolean contains(Object value) {
		if (value == null) {
			throw new NullPointerException();
		}

		IntHashtableEntry tab[] = table;
		for (int i = tab.length; i-- > 0;) {
			for (IntHashtableEntry e = tab[i]; e != null; e = e.next) {
				// equals is called on the stored value, which put guarantees is non-null. A null
				// argument is rejected above.
				if (e.value.equals(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests if the specified int value is a key in this hashtable.
	 * 
	 * @param key
	 *            possible key.
	 * @return <code>true</code> if the specified object is a key in this hashtable;
	 *         <code>false</code> otherwise.
	 * @see #contains
	 */
	public boolean containsKey(int key) {
		IntHashtableEntry tab[] = table;
		int hash = key;
		// Masking off the sign bit keeps negative keys in range: -1 becomes 2147483647, and
		// 2147483647 % 101 = 33.
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (IntHashtableEntry e = tab[index]; e != null; e = e.next) {
			if ((e.hash == hash) && (e.key == key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the value to which this IntHashtable maps the specified key.
	 * 
	 * @param key
	 *            an int key.
	 * @return the value to which this hashtable maps the specified key, or <tt>null</tt> if the
	 *         map contains no mapping for this key.
	 * @see #put
	 */
	public Object get(int key) {
		IntHashtableEntry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (IntHashtableEntry e = tab[index]; e != null; e = e.next) {
			if ((e.hash == hash) && (e.key == key)) {
				return e.value;
			}
		}
		return null;
	}

	/**
	 * Increases the capacity of and internally reorganizes this hashtable, in order to accommodate
	 * and access its entries more efficiently.
	 */
	protected void rehash() {
		int oldCapacity = table.length;
		IntHashtableEntry oldMap[] = table;

		// Capacity goes to 2n + 1, so it stays odd: 101 becomes 203, with threshold 203 * 75 / 100
		// = 152.
		int newCapacity = oldCapacity * 2 + 1;
		IntHashtableEntry newMap[] = new IntHashtableEntry[newCapacity];

		threshold = (loadFactor * newCapacity) / 100;
		// Existing entries are relinked into the new array rather than copied, so rehash neither
		// takes from nor returns to the pool. Chain order within a bucket may change.
		table = newMap;

		for (int i = oldCapacity; i-- > 0;) {
			for (IntHashtableEntry old = oldMap[i]; old != null;) {
				IntHashtableEntry e = old;
				old = old.next;

				int index = (e.hash & 0x7FFFFFFF) % newCapacity;
				e.next = newMap[index];
				newMap[index] = e;
			}
		}

		// The cached enumerators hold the old array, so they are dropped and rebuilt over the new
		// one on the next request.
		keysEnum = null;
		elementsEnum = null;
	}

	/**
	 * Maps the specified <code>key</code> to the specified <code>value</code> in this hashtable.
	 * The value cannot be <code>null</code>.
	 * <p>
	 * The value can be retrieved by calling the <code>get</code> method with a key that is equal
	 * to the original key.
	 * 
	 * @param key
	 *            the hashtable key.
	 * @param value
	 *            the value.
	 * @return the previous value of the specified key in this hashtable, or <code>null</code> if
	 *         it did not have one.
	 * @exception NullPointerException
	 *                if the <code>value</code> is null.
	 * @see #get(int)
	 */
	public Object put(int key, Object value) {
		// Make sure the value is not null
		if (value == null) {
			throw new NullPointerException();
		}

		// Makes sure the key is not already in the hashtable.
		IntHashtableEntry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (IntHashtableEntry e = tab[index]; e != null; e = e.next) {
			if ((e.hash == hash) && (e.key == key)) {
				Object old = e.value;
				e.value = value;
				return old;
			}
		}

		// Creates the new entry.
		if (count >= threshold) {
			// Rehash the table if the threshold is reached
			rehash();
			// The retry must recompute the bucket index, since the old index was taken modulo the
			// old capacity. It recurses again only if the grown threshold is still not above
			// count.
			return put(key, value);
		} else {
			// Pooled entries may still carry fields from earlier use, so all four are set.
			IntHashtableEntry e = (IntHashtableEntry) myEntryPool.get();
			e.hash = hash;
			e.key = key;
			e.value = value;
			// New entries go to the head of the chain.
			e.next = tab[index];
			tab[index] = e;
			count++;
		}

		return null;
	}

	/**
	 * Removes the key (and its corresponding value) from this hashtable. This method does nothing
	 * if the key is not in the hashtable.
	 * 
	 * @param key
	 *            the key that needs to be removed.
	 * @return the value to which the key had been mapped in this hashtable, or <code>null</code>
	 *         if the key did not have a mapping.
	 */
	public Object remove(int key) {
		IntHashtableEntry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (IntHashtableEntry e = tab[index], prev = null; e != null; prev = e, e = e.next) {
			if ((e.hash == hash) && (e.key == key)) {
				if (prev != null) {
					prev.next = e.next;
				} else {
					tab[index] = e.next;
				}
				count--;
				myEntryPool.recycle(e);
				return e.value;
			}
		}
		return null;
	}

	/**
	 * Clears this hashtable so that it contains no keys.
	 */
	public void clear() {
		IntHashtableEntry tab[] = table;
		for (int index = tab.length; --index >= 0;) {
			for (IntHashtableEntry e = tab[index]; e != null; e = e.next) {
				myEntryPool.recycle(e);
			}
			// The bucket array keeps whatever capacity it has grown to.
			tab[index] = null;
		}
		count = 0;
	}

	/**
	 * Returns a string representation of this <tt>Map</tt> object in the form of a set of
	 * entries, enclosed in braces and separated by the ASCII characters "<tt>,&nbsp;</tt>" (comma
	 * and space). Each entry is rendered as the key, an equals sign <tt>=</tt>, and the
	 * associated value, where the <tt>toString</tt> method is used to convert the key and value to
	 * strings. Overrides to <tt>toString</tt> method of <tt>Object</tt>.
	 * 
	 * @return a String representation of this Map.
	 */
	@Override
	public String toString() {
		// Keys and values come out paired only because both enumerators walk the same array in the
		// same order. This reuses the cached enumerators, so it restarts any enumeration a caller
		// got from keys() or elements(). An empty table gives "{}".
		int max = size() - 1;
		StringBuffer buf = new StringBuffer();
		Enumeration keyEnum = keys();
		Enumeration valueEnum = elements();

		buf.append("{");

		for (int i = 0; i <= max; i++) {
			String k = keyEnum.nextElement().toString();
			String v = valueEnum.nextElement().toString();
			buf.append(k + "=" + v);
			if (i < max) {
				buf.append(", ");
			}
		}
		buf.append("}");
		return buf.toString();
	}


	/**
	 * Walks buckets from the highest index down to 0, each chain from head to tail, over the array
	 * captured at creation.
	 */
	public class IntHashtableEnumerator implements Enumeration {
		boolean keys;

		int index;

		IntHashtableEntry table[];

		IntHashtableEntry entry;

		IntHashtableEnumerator(IntHashtableEntry table[], boolean keys) {
			this.table = table;
			this.keys = keys;
			this.index = table.length;
		}

		/**
		 * Reset the enumeration for reuse.
		 */
		public void reset() {
			entry = null;
			index = table.length;
		}

		@Override
		public boolean hasMoreElements() {
			if (entry == null) {
				// Post-decrement leaves index on the bucket just read. After the last bucket,
				// index ends below zero and entry stays null.
				while ((index-- > 0) && ((entry = table[index]) == null)) {
					;
				}
			}
			return (entry != null);
		}

		@Override
		public Object nextElement() {
			if (entry == null) {
				while ((index-- > 0) && ((entry = table[index]) == null)) {
					;
				}
			}
			if (entry != null) {
				IntHashtableEntry e = entry;
				entry = e.next;
				// Keys are boxed here; nextElementInt returns them unboxed.
				return keys ? Integer.valueOf(e.key) : e.value;
			}
			throw new NoSuchElementException("IntHashtableEnumerator");
		}

		/**
		 * Always returns the key, whichever mode the enumerator was built in.
		 */
		public int nextElementInt() {
			if (entry == null) {
				while ((index-- > 0) && ((entry = table[index]) == null)) {
					;
				}
			}
			if (entry != null) {
				IntHashtableEntry e = entry;
				entry = e.next;
				return e.key;
			}
			throw new NoSuchElementException("IntHashtableEnumerator");
		}
	}
}
