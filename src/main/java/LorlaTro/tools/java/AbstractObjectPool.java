package LorlaTro.tools.java;

import java.util.Stack;

import platforms.base.IPoolable;

/**
 * Pool of reusable objects. New objects are made lazily by newObject(). An object is reset when it
 * is handed out, not when it comes back: callers read fields of an entry right after recycling it
 * (IntHashtable.remove and clear). Recycling null is ignored, and objects beyond the size limit are
 * left to the garbage collector.
 */
public abstract class AbstractObjectPool
{
	private static final int DEFAULT_SIZE = 100;

	private final Stack<IPoolable> myFree = new Stack<IPoolable>();

	private final int myMaxSize;

	public AbstractObjectPool()
	{
		this(DEFAULT_SIZE);
	}

	public AbstractObjectPool(int size)
	{
		myMaxSize = size;
	}

	protected abstract IPoolable newObject();

	public synchronized IPoolable get()
	{
		IPoolable o = myFree.isEmpty() ? newObject() : myFree.pop();
		o.resetToNew();
		return o;
	}

	public synchronized void recycle(IPoolable o)
	{
		if (o != null && myFree.size() < myMaxSize)
		{
			myFree.push(o);
		}
	}
}
