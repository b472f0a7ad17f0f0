/*
 * Runs social-service requests, which read or write a cloud variable through the account service,
 * on either the caller's thread or a single background worker, and reports each result through an
 * optional callback. initializeServices must run first to create and start the worker.
 * requestService checks the service code and wraps a copy of the parameters in a ServiceRunnable,
 * which the executor either runs at once or hands to the worker. The executor holds at most one
 * pending task, guarded by one lock with two conditions.
 */
package platforms.base;

import LorlaTro.tools.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;

public class ServiceManager
{
	public static final int SOCIAL_SERVICE = 0;
	
	
	/**
	 * Request codes that ServiceRunnable switches on; any other code makes its run method throw
	 * IllegalArgumentException.
	 */
	public static final int SET_CLOUD_VAR_REQUEST = 9;
	public static final int GET_CLOUD_VAR_REQUEST = 8;
	/**
	 * Indexes into the params array: the key at 0 must be a String, and the value at 1 must be a
	 * Float, which only the set request reads.
	 */
	public static final int CLOUD_VAR_KEY_PARAM = 0;
	public static final int CLOUD_VAR_VALUE_PARAM = 1;
	
	/**
	 * Status values passed to Callback.resultReceived; run starts at SUCCESS_STATUS and changes it
	 * only when a get request fails.
	 */
	public static final int FAILURE_STATUS = 0;
	public static final int SUCCESS_STATUS = 1;
	public static final int SERVICE_FAILURE_STATUS = 2;
	
	/**
	 * Results for a set request: TRUE_RESULT when the account call returns, FALSE_RESULT when it
	 * throws ApplicationNotFoundException.
	 */
	public static final int FALSE_RESULT = 0;
	public static final int TRUE_RESULT = 1;
	
	public static interface Callback
	{
		/**
		 * 
		 * @param service
		 * @param request
		 * @param result
		 * @param status
		 */
		public void resultReceived(int service, int request, Object result, int status);
	}
	
	/**
	 * Shared by every request and null until initializeServices runs, so requestService must be
	 * called after it.
	 */
	private static Java5SimpleAsyncExecutor mExecutor;
	
	public static final void initializeServices()
	{
		mExecutor = new Java5SimpleAsyncExecutor();
		mExecutor.start();
	}

	
	public static final void destroyServices()
	{
		mExecutor.stop();
	}

	
	
	/**
	 * Highly not thread-safe method!
	 * @param service
	 * @param request
	 * @param params
	 * @param callback
	 * @param runSync when true will run the service synchronously, otherwise will run asynchronously. if synchronously
	 * <b>DON'T</b> perform any UI operations from the service, as it is executed on the calling thread. 
	 */
	public static void requestService(int service, int request, Object[] params, Callback callback, boolean runSync)
	{
		switch (service)
		{
		case SOCIAL_SERVICE:
			// Rejected here because the ServiceRunnable constructor reads params.length.
			if (params == null)
			{
				throw new RuntimeException("Params cannot be null!");
			}
			mExecutor.execute(new ServiceRunnable(request, params, callback), runSync);
			break;
		default:
			throw new IllegalArgumentException("Unknown service: " + service);
		}
	}


	//Custom java5 "executor's"...
	public static final class Java5SimpleAsyncExecutor
	{
		
		/**
		 * Single hand-off slot; null means the worker is idle and execute may place a new task.
		 */
		private Runnable mCurrentTask = null;
        private final Lock mCurrentTaskLock = new ReentrantLock();
        private final Condition mTaskFinishedCondition = mCurrentTaskLock.newCondition();
        private final Condition mTaskAvailableCondition = mCurrentTaskLock.newCondition();
       
        private final AtomicBoolean mStop = new AtomicBoolean(false);
       
        /**
         * The worker holds the lock for its whole life and releases it only while awaiting a
         * condition, so a queued task and a synchronous task never run at the same time.
         */
        private Thread mWorker = new Thread(new Runnable() 
        {
                @Override
                public void run() 
                {
                        try 
                        {
                                mCurrentTaskLock.lock();
                                
                                while(!mStop.get()) 
                                {
                                	
                                        // Looping rather than waiting once guards against spurious
                                        // wakeups.
                                        while (mCurrentTask == null)
                                                mTaskAvailableCondition.await();
                                        
                                        Runnable task = mCurrentTask;
                                        // Cleared before running so that waiters in execute see a
                                        // free slot once the worker releases the lock.
                                        mCurrentTask = null;
                                        try 
                                        {
                                                task.run();
                                        } 
                                        catch (Exception e) 
                                        {
                                        	// A failing task is logged and the loop goes on, so
                                        	// one bad request does not end the worker.
                                        	Log.e("Exception", e);
                                        }
                                        
                                        // Wakes one caller blocked in execute waiting for the slot
                                        // to empty.
                                        mTaskFinishedCondition.signal();
                                }
                        } 
                        catch (InterruptedException e) 
                        {
                                // we were told to stop, so terminate the thread
                                return;
                        } 
                        finally 
                        {
                                mCurrentTaskLock.unlock();
                        }
                }
        });
       
        public synchronized void start() 
        {
                // start may succeed only once; a second call, or a call after stop, throws.
                if (mStop.get() || mWorker.isAlive())
                        throw new IllegalStateException();
               
                mWorker.start();
        }
       
        public synchronized void stop() 
        {
                if (!mWorker.isAlive())
                        throw new IllegalStateException();
               
                // The flag ends the loop between tasks, and the interrupt breaks a pending await.
                mStop.set(true);
                mWorker.interrupt(); 
                mWorker = null;
        }
       
        public void execute(Runnable task, boolean runSync)
        {
                if (mStop.get() || !mWorker.isAlive())
                        throw new IllegalStateException();
               
                try
                {
                        mCurrentTaskLock.lock();
                       
                        // Waits for the worker to take the pending task; a synchronous task then
                        // runs on the caller's thread while still holding the lock.
                        if (mCurrentTask != null) {
                                mTaskFinishedCondition.await();
                        }
                       
                        if(runSync)
                        {
                        	//used for sync processing (that is on the current thread)                        	
                        	task.run();
                        }
                        else
                        {
                        	mCurrentTask = task;
                            mTaskAvailableCondition.signal();
                        }
                        
                } 
                catch (InterruptedException e) 
                {
                        // If interrupted while waiting, the task is dropped without running or
                        // calling back.
                        return;
                } 
                finally 
                {
                        mCurrentTaskLock.unlock();
                }
        }
	}
	
	private static final class ServiceRunnable implements Runnable
	{
		private int mRequest;
		private Object[] mParams;
		private Callback mCallback;
		
		
		public ServiceRunnable(int request, Object[] params, Callback callback)
		{
			mRequest = request;
			// Only the array is copied, not its elements, so the caller may reuse its params array
			// after the call.
			mParams = new Object[params.length];
			System.arraycopy(params, 0, mParams, 0, params.length);
			mCallback = callback;
		}
		
		@Override
		public void run()
		{
			int status = SUCCESS_STATUS;
			// Stays 0 when a get request fails.
			Object result = 0;

			boolean doCallback = true;
			
			switch (mRequest)
			{
			
			case GET_CLOUD_VAR_REQUEST:
					Float cloudVar = Float.NaN;
					try
					{
						cloudVar = DalrodexSdk.getAccountService().getCloudVariable((String) mParams[CLOUD_VAR_KEY_PARAM]);
						// NaN from the account service counts as a failure; a value such as 3.5f
						// is returned as the result with SUCCESS_STATUS.
						if (cloudVar.isNaN())
						{
							status = FAILURE_STATUS;
						}
						else 
							result = cloudVar;
					}
					catch (ApplicationNotFoundException e)
					{
						Log.e("invalid catalog", e);
						status = FAILURE_STATUS;
					}
					break;
					
			case SET_CLOUD_VAR_REQUEST:
					try
					{
						// The casts need a String key and a Float value; any other type throws
						// ClassCastException, which the worker logs when the request runs
						// asynchronously.
						DalrodexSdk.getAccountService().setCloudVariable((String) mParams[CLOUD_VAR_KEY_PARAM], (Float) mParams[CLOUD_VAR_VALUE_PARAM]);
						result = TRUE_RESULT;
					}
					catch (ApplicationNotFoundException e)
					{
						Log.e("invalid catalog", e);
						result = FALSE_RESULT;
					}
					break;

			default:
				throw new IllegalArgumentException("Unknown mRequest code: " + mRequest + " for social service.");
			}

			// With a null callback the request runs but no result is reported.
			if (doCallback && mCallback != null)
			{
				mCallback.resultReceived(SOCIAL_SERVICE, mRequest, result, status);
			}
		}
	}

}
