/*
 * Defines the common base for banner-style ad providers. Subclasses supply show, hide, destroy,
 * request and abort behaviour. The base holds weak references to the hosting activity and view
 * container, an optional listener for ad events, and a one-shot refresh timer. scheduleRefresh and
 * abortScheduledRefresh both do their timer work through inMainLooper, so the single refreshTimer
 * field is touched only on the main thread and only while the activity is still reachable. When
 * the timer fires it clears itself and calls sendAdRequest, which lets a subclass chain further
 * refreshes. Construction must happen on the main thread.
 */
package platforms.Android.ads;

import LorlaTro.tools.Log;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public abstract class AdsProvider
{
    /**
     * Kind of ad passed to Listener.onAdReceived; the MoPub banner in this code always reports
     * Unknown.
     */
    public static enum AdType {Unknown, House, Paid}
    
    private String mProviderName;
    
    /**
     * Holds the activity and container only weakly, so a provider that outlives its screen does
     * not keep them alive. The fields are assigned before the thread check, and a RuntimeException
     * follows if the caller is not on the main thread.
     */
    public AdsProvider(Activity context, ViewGroup viewContainer, String providerName)
    {
        viewContainerRef = new WeakReference<ViewGroup>(viewContainer);
        activityRef = new WeakReference<Activity>(context);
        mProviderName = providerName;
        // Detects the main thread by comparing thread ids rather than loopers.
        if (Looper.getMainLooper().getThread().getId() !=
            Thread.currentThread().getId())
           throw new RuntimeException("AdsProvider must be initialized from main looper!");
    }
    
    public String getProviderName()
    {
        return mProviderName;
    }
    
    /** shows ad */
    public abstract void show();

    /** hides ad */
    public abstract void hide();

    /** destroys ad */
    public abstract void destroy();

    /** 
     * starts send ad request 
     * you must not assume that this call doesn't do anything or only caches.
     * it might load ad immediately or after some specified interval
     */
    protected abstract void sendAdRequest();
    
    /** 
     * specific ads system reported when ad is received
     * ads system is depends on Android specific ads framework used
     */
    public static interface Listener
    {
        void onAdReceived(AdsProvider provider, AdType receivedAdType);
        void onAdReceiveFailed(AdsProvider provider);
        void onAdClicked(AdsProvider provider);
        void onAdShown(AdsProvider provider);
    }
    
    /**
     * Read and written only through the synchronized setter and getter, so callbacks arriving on
     * other threads see the latest listener.
     */
    private Listener mListener;

    public synchronized void setListener(Listener listener)
    {
        mListener = listener;
    }
    
    public final synchronized Listener getListener()
    {
        return mListener;
    }
    
    protected final WeakReference<ViewGroup> viewContainerRef;
    protected final WeakReference<Activity> activityRef;
    
    /** 10 seconds */
    protected static final int RETRY_WAIT_SECS = 10;
    /** 15 seconds */
    protected static final int REFRESH_INTERVAL_SECS = 15;
    
    /**
     * At most one refresh is pending at a time: scheduleRefresh does nothing while this is
     * non-null, and onFinish or abortScheduledRefresh set it back to null.
     */
    protected CountDownTimer refreshTimer = null;

    /**
     * Converts seconds to milliseconds, e.g. REFRESH_INTERVAL_SECS 15 gives 15000. A second call
     * before the first timer finishes is ignored rather than rescheduled.
     */
    protected final void scheduleRefresh(final int seconds)
    {
        final int time = seconds * 1000;
        inMainLooper(new Runnable()
        {
            @Override
            public void run()
            {
                if (refreshTimer == null)
                {
                    Log.d("Scheduling an ad retrival attempt in " + seconds + " seconds.", "Ads");
                    // The interval equals the duration, so onTick does no work and only onFinish
                    // matters.
                    refreshTimer = new CountDownTimer(time, time)
                        {
                            @Override
                            public void onTick(long millisUntilFinished)
                            {
                            }
    
                            @Override
                            public void onFinish()
                            {
                                // Cleared before sendAdRequest so that a subclass rescheduling
                                // from inside the request is not blocked by the finished timer.
                                refreshTimer = null;
                                sendAdRequest(); // send request to refresh
                            }
                        };
                    refreshTimer.start();
                }
            }
        });
    }
    
    protected abstract void abortAdRequest();
    
    protected final void abortScheduledRefresh()
    {
        inMainLooper(new Runnable()
        {
            @Override
            public void run()
            {
                if (refreshTimer != null)
                {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }
        });
    }
    
    /**
     * Runs synchronously when already on the main thread. Otherwise it posts to the activity's UI
     * thread, and it silently drops the runnable if the activity has been collected.
     */
    protected final void inMainLooper(Runnable runnable)
    {
        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId())
            runnable.run();
        else if (activityRef.get() != null)
         activityRef.get().runOnUiThread(runnable);
    }
    
    protected abstract String getUnitId();
}
