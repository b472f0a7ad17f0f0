package LorlaTro.events;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.Indicators;
import LorlaTro.tools.IntHashtable;
import LorlaTro.tools.java.AbstractObjectPool;

import platforms.base.IPoolable;

/**
 * Used to convert INSTANTANEOUS events into ONGOING events. You need to pass it
 * a strategy that tells whether the event is occurring.
 */
public class GenericOccurringTracker
{

	/**
	 * Queried at most once per id per step, because getOccurringState caches its answer until the
	 * next update.
	 */
	public static interface OccurrenceStrategy
	{
		boolean isOccurring(int id);
	}
	
	/**
	 * Occurring is when the event has iteratively over a long period, via several
	 * consecutive isOccurring calls. This is when ONGOING should be dispatched.
	 */
	public final static int STATE_OCCURRING = 2;
	/**
	 * Started is if it was not occurring, then an event then says it's occurring.
	 * This is when STARTED should be dispatched.
	 */
	public final static int STATE_STARTED = 1;
	/**
	 * Ended is if it was occurring, but then no entity is the target. This is when
	 * ENDED should be dispatched.
	 */
	public final static int STATE_ENDED = 3;
	/**
	 * None is if it was never occurring (As far as we know).
	 */
	public final static int STATE_NONE = 0;
	
	/**
	 * While an event keeps occurring, OCCURRING is reported at most once per this many ms; the
	 * steps in between report NONE.
	 */
	private static final int OCCURRING_DISPATCH_INTERVAL_MS = 100;
	
	/*Logic to store state*/
	private final AbstractObjectPool mStatePool = new AbstractObjectPool() {

		@Override
		protected IPoolable newObject() {
			return new StateHolder();
		}
		
	};
	
	/**
	 * resetToNew clears nothing, so a pooled holder keeps old values. lastOccurringTime is read
	 * only from STARTED or OCCURRING holders, and every branch producing those sets it.
	 */
	private static class StateHolder implements IPoolable
	{

		@Override
		public void resetToNew() {}
		
		public int state;
		public int lastOccurringTime;

	}
	/*End logic to store state*/
	
	/*Store the mapping between IDs and states*/
	private IntHashtable mState;
	private IntHashtable mIterationState;
	/*End store the mapping between IDs and states*/
	
	private final OccurrenceStrategy mStrategy;

	public GenericOccurringTracker(OccurrenceStrategy strategy)
	{
		
		// Checked only when assertions are enabled.
		assert strategy != null;
		
		mState = new IntHashtable();
		mIterationState = new IntHashtable();
		mStrategy = strategy;
	}
	
	/**
	 * Must call this with each step to move the states of this step over the
	 * older ones, releasing the replaced ones.
	 * @param timeElapsed Time elapsed (ms) from the last steps.
	 */
	public void update(long timeElapsed)
	{
		// Moves this step's results into mState and recycles the holders they replace. This
		// empties mIterationState, so the next step evaluates every id afresh.
		final IntHashtable.IntHashtableEnumerator e = mIterationState.keys();
		
		while(e.hasMoreElements()){
			
			final int eventKey = e.nextElementInt();
			
			mStatePool.recycle((StateHolder)mState.put(eventKey, mIterationState.remove(eventKey)));
			
		}
		
	}
	
	public void removeState(int id)
	{
		mStatePool.recycle((StateHolder) mState.remove(id));
	}
	
	/**
	 * Only mState is cleared. Results already cached for the current step stay and move over on
	 * the next update.
	 */
	public void clearStates()
	{

		final IntHashtable.IntHashtableEnumerator e = mState.keys();
		
		while(e.hasMoreElements()){
			
			final int eventKey = e.nextElementInt();
			
			mStatePool.recycle((StateHolder) mState.remove(eventKey));
			
		}
		
	}
	
	/**
	 * Returns the occurring state of the given event for the current step.
	 */
	public int getOccurringState(int id)
	{
		
		/*Check the iteration state. This represents the logical progression of the state machine.*/
		StateHolder eventState = (StateHolder) mIterationState.get(id);
		
		int returnState;
		
		/*We already have the result*/
		if(eventState != null)
			returnState = eventState.state;
		else{

			/*get a state object to judge*/
			final StateHolder newState = (StateHolder) mStatePool.get();
			final StateHolder lastState = (StateHolder) mState.get(id);
			final boolean occurring = mStrategy.isOccurring(id);
			
			if(lastState == null){
				
				if(occurring)
				{
					
					newState.state = STATE_STARTED;
					newState.lastOccurringTime = Indicators.getTotalTimeElapsed(BasicCanvas.Canvas);
					
				}
				else
					newState.state = STATE_NONE;
				
			}else if(occurring){

				switch(lastState.state)
				{
					case STATE_OCCURRING:
					case STATE_STARTED:
						
						// Example, started at t=0 and queried each step: t=40 gives NONE, t=100
						// gives OCCURRING and restamps to 100, t=150 gives NONE, and t=200 gives
						// OCCURRING.
						newState.state = STATE_OCCURRING;
						
						// check how long before the last occurence and this one
						if(Indicators.getTotalTimeElapsed(BasicCanvas.Canvas) - lastState.lastOccurringTime >= OCCURRING_DISPATCH_INTERVAL_MS)
						{
							
							/*set the state so it knows we're good, AND mark it as a new interval. On
							 * the next loop, we will reset the state. Not very clean, but it will work.*/
							newState.state = 100;
							newState.lastOccurringTime = Indicators.getTotalTimeElapsed(BasicCanvas.Canvas);
						}
						else
						{
							
							// Still inside the interval, so the old stamp is kept and the gap is
							// measured from the last reported tick.
							newState.state = 101;
							newState.lastOccurringTime = lastState.lastOccurringTime;
							
						}
						
						break;

					case STATE_NONE:
					case STATE_ENDED:
						
						newState.state = STATE_STARTED;
						newState.lastOccurringTime = Indicators.getTotalTimeElapsed(BasicCanvas.Canvas);
						
						break;

					default:
						break;
				}
				
			}else{
				
				switch(lastState.state)
				{
					case STATE_OCCURRING:
					case STATE_STARTED:
						
						newState.state = STATE_ENDED;
						
						break;

					case STATE_NONE:
					case STATE_ENDED:
						
						newState.state = STATE_NONE;
						
						break;

					default:
						break;
				}
			
			}
			
			returnState = newState.state;
			
			/*This is no fun, but we didn't want to add another state to the machine. Either it's the actual state, or it's that
			 * we need a new timed interval to be registered, where OCCURRING is the state.*/
			if(returnState == 100 || returnState == 101)
			{
			
				newState.state = STATE_OCCURRING;
				
				if(returnState == 100)
					returnState = STATE_OCCURRING;
				else
					returnState = STATE_NONE;
				
			}
			
			/*Finallly, attach the thing*/
			mStatePool.recycle((StateHolder) mIterationState.put(id, newState));
			
		}
		
		// Only STARTED, OCCURRING, ENDED or NONE are returned; the 100 and 101 markers are
		// converted before this point.
		return returnState;
		
	}
	
}
