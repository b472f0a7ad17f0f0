package LorlaTro.tools;

/**
 * int[] that gets created as needed with a default capacity of 512. Use ItemCount to keep track
 * of how full the capacity of the vector is right now.
 */
public final class IntVector {
	public static final int DEFAULT_CAPACITY = 512;

	/**
	 * The value -1 marks a removed slot, so a stored -1 cannot be told apart from a hole. Size
	 * counts used slots including holes; ItemCount counts live values.
	 */
	public int[] Array;

	public int Size;

	public int ItemCount;

	private int myCapacity;

	public IntVector() {
		this(DEFAULT_CAPACITY);
	}

	public IntVector(int[] sourceArray) {
		if (sourceArray.length > DEFAULT_CAPACITY) {
			Array = new int[sourceArray.length];
		} else {
			Array = new int[DEFAULT_CAPACITY];
		}
		System.arraycopy(sourceArray, 0, Array, 0, sourceArray.length);
		Size = sourceArray.length;
		ItemCount = Size;
		// myCapacity is the baseline that removeAllElements and shrinkCapacity measure against.
		myCapacity = DEFAULT_CAPACITY;
	}

	public IntVector(IntVector intVector) {
		Size = intVector.Size;
		ItemCount = intVector.ItemCount;
		myCapacity = intVector.myCapacity;
		Array = new int[intVector.Array.length];
		System.arraycopy(intVector.Array, 0, Array, 0, intVector.Array.length);
	}

	public IntVector(int capacity) {
		Array = new int[capacity];
		Size = 0;
		ItemCount = 0;
		myCapacity = capacity;
	}

	@Override
	public IntVector clone() {
		return new IntVector(this);
	}

	public final boolean contains(int element) {
		for (int i = 0; i < Size; i++) {
			if (Array[i] == element) {
				return true;
			}
		}
		return false;
	}

	public final int addElement(int newElement) {
		// Increase capacity if needed
		int arrayLength = Array.length;
		if (Size >= arrayLength) {
			// Grows by half: 512 becomes 768.
			int[] tempArray = new int[arrayLength * 3 / 2];
			System.arraycopy(Array, 0, tempArray, 0, arrayLength);
			Array = tempArray;
		}
		// Set the value in the array
		Array[Size] = newElement;
		ItemCount++;
		return ++Size;
	}

	public final int addElements(IntVector elements) {
		// First, resize the vector if necessary
		int requiredLength = Size + elements.Size;
		if (requiredLength >= Array.length) {
			// Grows to one and a half times the old length plus the required length. For example,
			// length 512, Size 500 and 100 added gives 768 + 600 = 1368.
			int[] tempArray = new int[Array.length * 3 / 2 + requiredLength];
			System.arraycopy(Array, 0, tempArray, 0, Array.length);
			Array = tempArray;
		}
		// Retrieve the elements and add them to the vector
		System.arraycopy(elements.Array, 0, Array, Size, elements.Size);
		ItemCount += elements.Size;
		Size += elements.Size;
		return Size;
	}

	public final int addElements(int[] elements) {
		// First, resize the vector if necessary
		int requiredLength = Size + elements.length;
		if (requiredLength >= Array.length) {
			int[] tempArray = new int[Array.length * 3 / 2 + requiredLength];
			System.arraycopy(Array, 0, tempArray, 0, Array.length);
			Array = tempArray;
		}
		// Retrieve the elements and add them to the vector
		System.arraycopy(elements, 0, Array, Size, elements.length);
		ItemCount += elements.length;
		Size += elements.length;
		return Size;
	}

	public final int elementAt(int index) {
		return Array[index];
	}

	public final void removeElement(int element) {
		for (int i = 0; i < Size; i++) {
			if (Array[i] == element) {
				// Remove this element
				ItemCount--;
				// Holes at the tail are cut from Size. For [5, -1, 7] with Size 3, removing 7
				// leaves Size 1.
				Array[i] = -1;
				// Update the size if necessary and break out of FOR loop
				for (; (Size > 0) && (i == Size - 1)
						&& (Array[i] == -1); i--) {
					Size--;
				}
				break;
			}
		}
	}

	public final void removeElementAt(int index) {
		Array[index] = -1;
		ItemCount--;
		for (; (Size > 0) && (index == Size - 1)
				&& (Array[index] == -1); index--) {
			Size--;
		}
	}

	public final void removeAllElements() {
		Size = 0;
		ItemCount = 0;
		// The array is reallocated only if it has grown. Otherwise old values stay beyond Size.
		if (Array.length > myCapacity) {
			Array = new int[myCapacity];
		}
	}

	/**
	 * Removes the first count elements, shifting the remaining ones to the front.
	 * 
	 * @param count
	 *            The number of elements to remove from the beginning.
	 */
	public final void trimStart(int count) {
		// If count covers all elements, simply clear the vector
		if (Math.min(count, Size) == Size) {
			removeAllElements();
		} else {
			// Update the array and size to remove the first 'count' elements
			for (int i = 0; i < count; i++) {
				if (Array[i] != -1) {
					ItemCount--;
				}
			}
			System.arraycopy(Array, count, Array, 0, Size - count);
			// Mark the ending 'count'-number of elements as removed (-1)
			for (int i = Size - count; i < Size; i++) {
				Array[i] = -1;
			}
			// Calculate the new size, making sure it is not negative
			Size = Math.max(Size - count, 0);
		}
	}

	/**
	 * Remove 'nothing's (items whose values are -1) from the Array without increasing the capacity
	 * of the vector. This is done only when the array is nearly full or when fewer than half of
	 * the used slots hold items.
	 */
	public final void compactArray() {
		// Should we compact the array now?
		if ((Size > (Array.length * 90 / 100)) || (ItemCount < (Size / 2))) {
			// Count the # of removed elements while shifting the remaining ones
			int offset = 0;
			for (int i = 0; i < Size; i++) {
				// If this is a "null" element, increase the offset
				if (Array[i] == -1) {
					offset++;
				} else if (offset != 0) {
					// Otherwise, if "correction" (offset) not yet 0, re-position the item to
					// shorten the vector
					Array[i - offset] = Array[i];
					Array[i] = -1;
				}
			}
			Size -= offset;
		}
	}

	/**
	 * If the array/vector capacity is too big for the current size, shrink down to a reasonable
	 * (but still bigger than current size) capacity.
	 */
	public final void shrinkCapacity() {
		int length = Array.length;
		// Time to shrink the Array capacity?
		if ((Size > myCapacity) && (Size < (Array.length / 2))) {
			int[] tempArray = new int[Size * 3 / 2];
			System.arraycopy(Array, 0, tempArray, 0, Size);
			Array = tempArray;
		}
	}
}
