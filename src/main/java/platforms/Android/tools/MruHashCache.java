package platforms.Android.tools;

import LorlaTro.tools.Defines;
import LorlaTro.tools.IntHashtable;
import LorlaTro.tools.Log;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.PriorityQueue;

/** HashCache of objects that has a last access time on them so the least recently used ones can be purged when the strategy's threshold is reached */
public class MruHashCache<V>
{
	/**
	 * Values are wrapped in PurgeableItem to carry their last access time.
	 */
	private IntHashtable												myHashMap				= new IntHashtable();
	private java.util.Comparator<PurgeableItem<V>>	myComparator		= new Comparator<PurgeableItem<V>>(){

																													@Override
																													public int compare (PurgeableItem<V> arg0, PurgeableItem<V> arg1)
																													{
																														return arg0.compareTo(arg1);
																													}};

	private PurgeStrategy<V>								myPurgeStrategy;

	public MruHashCache(PurgeStrategy<V> purgeStrategy) {
		 assert purgeStrategy != null;
	    myPurgeStrategy = purgeStrategy;
	}

	private static class PurgeableItem<V> implements Comparable<PurgeableItem<V>>
	{
		public long	LastAccessTime;
		public int	Key;
		public V		Item;

		public PurgeableItem(int key, V item) {
			Key = key;
			Item = item;
	        touch();
	    }

		public void touch ()
		{
		  LastAccessTime = System.currentTimeMillis();
		}

		@Override
	    public int hashCode()
	    {
	        return Item.hashCode();
	    }

	    @SuppressWarnings("unchecked")
      @Override
	    public boolean equals(Object obj)
	    {
	        boolean result = false;

	        if(obj instanceof MruHashCache.PurgeableItem<?>)
	        {
	        	MruHashCache.PurgeableItem<V> other = (MruHashCache.PurgeableItem<V>)obj;

	            if (Key == other.Key &&
	            		Defines.isNullOrEquals(Item, other.Item))
	            {
	            	result = true;
	            }
	        }

	        return result;
	    }

    @Override
    public int compareTo (PurgeableItem<V> other)
    {

      // Older access sorts first, so PriorityQueue.poll yields the least recently used item.
      return (int)(LastAccessTime - other.LastAccessTime);
    }
	}

	/**
	 * A hit refreshes the access time. A stored null is indistinguishable from a miss.
	 */
	public V get (int key)
	{
		@SuppressWarnings("unchecked")
		PurgeableItem<V> result = (PurgeableItem<V>) myHashMap.get(key);

		V toReturn = null;
		if(result != null)
		{
			result.touch();
			toReturn = result.Item;
		}

		return toReturn;
	}

	/**
	 * Returns the replaced value or null. The new item has the newest time, so a purge triggered
	 * here removes it last.
	 */
	public V put (int key, V value)
	{
		@SuppressWarnings("unchecked")
		PurgeableItem<V> result = (PurgeableItem<V>) myHashMap.put(key, new PurgeableItem<V>(key, value));

		myPurgeStrategy.onAdd(key, value);

		// if the purge strategy tells us to purge , purge invalidated objects as per the purge strategy
		if(myPurgeStrategy.thresholdReached()) {
		  Log.d("MruHashCache.put: Threshold reached - purging");
			purge();
		}

		return result != null ? result.Item : null;
	}

  /**
   * Removes only items the strategy allows, oldest first, and stops once the threshold clears or
   * the queue is empty. It relies on onRemove lowering the strategy's count, otherwise it removes
   * every purgeable item.
   */
  public void purge ()
  {
    if (myHashMap.size() == 0) { return; }

    // we call the purge strategy to check if we reached the threshold for purging
    if (myPurgeStrategy.thresholdReached()) {
      final PriorityQueue<PurgeableItem<V>> purgeQueue = new PriorityQueue<PurgeableItem<V>>(myHashMap.size(), myComparator);

      final Enumeration<PurgeableItem<V>> elements = myHashMap.elements();

      // add all purgable items to queue sorted by last access time
      while (elements.hasMoreElements()) {
        final PurgeableItem<V> item = elements.nextElement();
        if (myPurgeStrategy.canPurge(item.Key, item.Item)) {
          purgeQueue.add(item);
        }
      }

      Log.d("MruHashCache.purge: " + purgeQueue.size() + " purgeable items");

      // remove the least recently used items until the threshold is no longer reached
      while (myPurgeStrategy.thresholdReached() && !purgeQueue.isEmpty()) {
        PurgeableItem<V> item = purgeQueue.poll();

        Log.d("MruHashCache.purge: Puring item "+ (System.currentTimeMillis() - item.LastAccessTime) +"ms old");
        myPurgeStrategy.onRemove(item.Key, item.Item);
        myHashMap.remove(item.Key);
      }
    }

  }

  /**
   * onRemove runs for every item before onClear, so values are disposed before the counters reset.
   */
  public void clear ()
  {
    final Enumeration<PurgeableItem<V>> elements = myHashMap.elements();
    // remove all
    while (elements.hasMoreElements()) {
      PurgeableItem<V> item = elements.nextElement();
      myPurgeStrategy.onRemove(item.Key, item.Item);
    }
    myHashMap.clear();

    myPurgeStrategy.onClear();
  }

	public static interface PurgeStrategy<V>
	{

	  /** Check if the item can be purged. */
    boolean canPurge (int key, V item);

    /** An item is added to cache (can be implemented to keep count of cached items). */
	  void onAdd (int key, V item);

	  /** Check if the purge threshold was reached. This is the instruction that the cache will use to start purging by. */
	  boolean thresholdReached ();

	  void onClear ();

    /**
     * Called for items leaving through purge or clear. Values replaced by put never reach it.
     */
    void onRemove (int key, V item);

	}
}
