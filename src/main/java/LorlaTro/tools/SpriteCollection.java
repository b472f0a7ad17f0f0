package LorlaTro.tools;

import LorlaTro.events.GameManager;

import platforms.base.ResourceManager;

/** Keeps collections of sprite references
 */
public final class SpriteCollection 
{
   /**
    * While this is above zero, compaction is deferred so that entry positions stay stable. The
    * unlock that brings it back to zero runs any pending compaction.
    */
   public int LockDepth = 0;
   
   private final int CONST_INITIAL_SIZE = 4;
   
   /**
    * Entries are stored as pairs [index, UID]. An index of -1 marks a removed slot, and a UID
    * mismatch shows that the index now belongs to another sprite.
    */
   private GameManager mManager;
   
   /** [0]=Sprite index, [1]=Sprite UID */
   private int[] myArray;
   /**
    * Counts pairs, including -1 slots, until compaction. myPosition is the next free int offset
    * and always equals myNumItems*2.
    */
   private int myNumItems;
   private int myPosition;
   private boolean myCompactingRequired;

	/** Constructor */
	public SpriteCollection(GameManager manager) 
	{
		this.mManager = manager;
		initArray();
	}

	public SpriteCollection(SpriteCollection copyMe)
	{
		mManager = copyMe.mManager;
		myArray = new int[copyMe.myArray.length];
		// LockDepth is not copied, so a copy always starts unlocked.
		System.arraycopy(copyMe.myArray, 0, myArray, 0, myArray.length);
		myPosition = copyMe.myPosition;
		myNumItems = copyMe.myNumItems; 
		myCompactingRequired = copyMe.myCompactingRequired;
	}
	
	/** Creates a carbon copy of this collection */
	public SpriteCollection clone()
	{
		return new SpriteCollection(this);
	} // clone()

	
	/** Initialize the array */
	private void initArray() 
	{
		myArray = new int[8];
		myPosition = 0;
		myNumItems = 0;
		myCompactingRequired = false;
	} // initArray()

	
	public void lockCompacting()
	{
		LockDepth++;
	} // lockCompacting()
	
	public void unlockCompacting()
	{
		// An unlock without a matching lock throws.
		if (LockDepth==0)
			throw new RuntimeException(ResourceManager.Strings[46]);
		
		LockDepth--;
		if (LockDepth==0 && myCompactingRequired)
			compact();
	} // unlockCompacting()
	
	
	/** Retrieve the first sprite in this collection */
	public int retrieveFirstSprite() 
	{
		int foundSprite = -1;

		// Entries whose sprite no longer exists are set to -1 as a side effect. Dying sprites are
		// skipped but keep their entry.
		for (int i = 0; i < (myNumItems << 1); i += 2) 
		{
			if (myArray[i] != -1)
			if (mManager.spriteExists(myArray[i], myArray[i + 1])) 
			{
				if (mManager.getSprite(myArray[i]).IsDying == false)
					return myArray[i];
			}
			else
			{
				myArray[i] = -1;
			}
		} // retrieve as sprite index all valid ones

		return foundSprite;
	} // retrieveFirstSprite()

	
	public int getLength()
	{
		return myNumItems;
	} // getLength()
	
	
	public boolean isValid(int position)
	{
		// Position is a pair number; position 3 reads offsets 6 and 7.
		position<<=1;
		
		return (myArray[position] != -1)
		&& mManager.spriteExists(myArray[position], myArray[(position+1)])
		&& (mManager.getSprite(myArray[position]).IsDying == false);
	} // isValid
	
	
	/** Get a specific sprite in the collection. 
	 * @param position - the number of the sprite in the array, not its Sprite Index. */
	public int getSprite(int position)
	{
		// Returns -1 for a removed slot; isValid tells it apart from a live entry.
		return myArray[ (position<<1) ];
	} // getSprite(int)
	
	
	/** Removes a sprite from the list. */
	public int remove(int spriteToDel) 
	{
		int result = -1;

		// Clears only the first match and returns its int offset, not the pair number, or -1 if
		// absent. The slot is reclaimed only by compaction.
		for (int i = 0; i < (myNumItems << 1); i += 2) 
		{
			if (myArray[i] == spriteToDel) 
			{
				myArray[i] = -1;
				result = i;
				break;
			} // found it
		} // for each valid entry

		return result;
	} // remove(int)
	
	
	/** Clears everything */
	public void clear() 
	{
		initArray();
	} // clear()

	
	/** Make room for new sprites, compacing the array if necessary */
	private void compactExpand()
	{
		// see if compacting will work
		final int spritesInCollection = countValidSprites();

		// Dying sprites count as invalid here but survive compact, so compaction can free less
		// than this difference suggests. While locked, only the flag is set and the array grows
		// instead.
		if (spritesInCollection < myNumItems)
		{ // difference
			myCompactingRequired = true;
			if (LockDepth == 0)
			{
				compact();

				if (myArray.length > myPosition)
				{
					return;
				}
			}
		} // compact the array

		// otherwise expand the array
		final int[] temp = new int[(myNumItems << 1) << 1];
		for (int i = 0; i < (myNumItems << 1); i++)
		{
			temp[i] = myArray[i];
		}
		myArray = temp;
	} // compactExpand()
	
	
	/** Compact the array */
	private void compact() 
	{
		int newPosition = 0;
		
		for (int a=0;a<(myNumItems<<1);a+=2)
		{
			// Drops -1 slots and sprites that no longer exist, but keeps dying sprites.
			if (myArray[a]!=-1)
			if (mManager.spriteExists(myArray[a], myArray[(a+1)]))
			{
				if (newPosition!=a)
				{
					myArray[(newPosition)] = myArray[a];
					myArray[(newPosition+1)] = myArray[(a+1)];
				}
				
				newPosition+=2;
			}
		} // for each position
		
		myCompactingRequired = false;
		myPosition = newPosition;
		myNumItems = newPosition / 2;
	} // compact()


	/** Count => how many have valid reference */
	public int countValidSprites()
	{
		int result = 0;

		for (int i = 0; i < (myNumItems << 1); i += 2) 
		{
			if (myArray[i] != -1)
			if (mManager.spriteExists(myArray[i], myArray[i + 1])) 
			{
				if (mManager.getSprite(myArray[i]).IsDying == false)
				{ // not dying
					result++;
				}
			} // if sprite exists
		} // for each position in array

		return result;
	} // countValidSprites()
	
	
	/** Unsafe: append a new sprite reference to the list */
	private int addSpriteUnsafe(int spriteIndex, int spriteUID) 
	{
		if (myArray.length == myPosition) 
		{
			compactExpand();
		} // if exceeding the array

		this.myArray[this.myPosition] = spriteIndex;
		this.myArray[this.myPosition + 1] = spriteUID;

		this.myPosition += 2;
		this.myNumItems++;

		// Int offset of the new pair, not its pair number.
		return this.myPosition - 2;
	} // addSpriteUnsafe(int)

	
	/** Append a new sprite reference to the list */
	private int addSprite(int spriteIndex, int spriteUID) 
	{
		int result = -1;

		// check if it wasn't already added; stale entries with the same index are invalidated
		for (int i = 0; i < (myNumItems<<1); i += 2) 
		{
			// The same index with another UID is a stale entry for a reused index and is
			// invalidated. The exact pair returns its existing offset, so no duplicate is added.
			if (myArray[i] == spriteIndex) 
			{
				if (myArray[i + 1] == spriteUID)
					return i;
				else
					myArray[i] = -1;
			}
		}

		result = addSpriteUnsafe(spriteIndex, spriteUID);

		return result;
	} // addSprite(int, int)

	/** Add sprites to the list */
	public int addSprite(final int spriteIndex) 
	{
		final BasicSprite e = mManager.getSprite(spriteIndex);
		// An unknown index adds nothing and returns -1.
		if (e==null) return -1;
		return addSprite(spriteIndex, e.myUID);
	} // addSprite(int)

	/** Add sprites, several to add at once */
	public void addSprite(final int[] spritesToAdd) 
	{
		for (int a = 0; a < spritesToAdd.length; a++) 
		{
		final BasicSprite e = mManager.getSprite(spritesToAdd[a]);
			if (e != null)
			{
				addSprite(spritesToAdd[a], e.myUID);
			} // sprite valid
		} // for each sprite to add
	} //  addSprite(final int[])

} // class SpriteCollection
