/*
 * Wraps a MoPubInterstitial. The constructor attaches a listener and starts the first load, show
 * goes through the base class, and dispose destroys the interstitial and stops the reload
 * executor. When a load fails, the listener notifies the base listener and queues a task on a
 * single background thread. That task sleeps, then posts a new load to the UI thread. The wait
 * grows by 5 seconds per retry from 5 up to 60 and resets to 5 on success. mReloadLock serialises
 * show, load, dispose and the retry decision.
 */
package platforms.Android.ads;

import LorlaTro.tools.Log;

import android.app.Activity;

import com.mopub.mobileads.MoPubInterstitial;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MoPubInterstitialProvider extends InterstitialProvider
{
    private final MoPubInterstitial mInterstitial;
    private final Object mReloadLock = new Object();
    /**
     * A single thread means queued retry tasks run one after another, each sleeping its own delay.
     */
    private final ExecutorService mReloadExecutor = Executors.newSingleThreadExecutor();
    private final static long RELOAD_ATTEMPT_DELAY_MS_MIN = 5000;
    private final static long RELOAD_ATTEMPT_DELAY_MS_INCREMENT = 5000;
    private final static long RELOAD_ATTEMPT_DELAY_MS_MAX = 60000;
    /**
     * Current retry wait. Successive failures sleep 5000, 10000, 15000 and so on, held at 60000
     * from the twelfth failure onward. It is read on the executor thread and updated on the UI
     * thread.
     */
    private long mReloadAttemptDelay = RELOAD_ATTEMPT_DELAY_MS_MIN;
    private boolean mDisposed = false;
    private String mUnitId;
    
    public MoPubInterstitialProvider(Activity context, String mopubAdId)
    {
        super(context, "MoPub");
        mInterstitial = new MoPubInterstitial(context, mopubAdId);
        mInterstitial.setListener(new MoPubListener());
        mUnitId = mopubAdId;
        load();
    }

    @Override
    public boolean isLoaded()
    {
        boolean result = false;
        if (!mDisposed)
        {
            result = mInterstitial.isReady();
        }
        else
            Log.e("Attempted to invoke isLoaded() on a disposed interstitial!", TAG);
        return result;
    }

    @Override
    protected void specificShow()
    {
        if (!mDisposed)
        {
            synchronized (mReloadLock)
            {
                mInterstitial.show();
            }
        }
        else
            Log.e("Attempted to show a disposed interstitial!", TAG);
    }

    @Override
    protected void load()
    {
        if (!mDisposed)
        {
            synchronized (mReloadLock)
            {
                mInterstitial.load();
            }
        }
        else
            Log.e("Attempted to load a disposed interstitial!", TAG);
    }

    @Override
    public void dispose()
    {
        if (!mDisposed)
        {
            synchronized (mReloadLock)
            {
                mDisposed = true;
                mInterstitial.destroy();
                // shutdownNow interrupts a sleeping retry. The task swallows the
                // InterruptedException, then waits for the lock, finds mDisposed set and skips the
                // reload.
                mReloadExecutor.shutdownNow();
            }
        }
        else
            Log.e("Attempted to dispose a disposed interstitial!", TAG);
    }
    
    @Override
    protected String getUnitId()
    {
        return mUnitId;
    }

    private class MoPubListener implements MoPubInterstitial.MoPubInterstitialListener
    {
        public void OnInterstitialFailed()
        {
            if (!mDisposed)
            {
                Log.d("MoPub interstitial receive failed", TAG);
                Listener listener = getListener();
                if (listener != null)
                    listener.onInterstitialReceiveFailed(MoPubInterstitialProvider.this);
                mReloadExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("Interstitial load failed, will attempt reload in: " +
                              mReloadAttemptDelay / 1000 + " seconds", TAG);
                        try
                        {
                            // An interrupt ends the wait early, and the task goes on to the checks
                            // below.
                            Thread.sleep(mReloadAttemptDelay);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        synchronized (mReloadLock)
                        {
                            // Checked again under the lock after sleeping, because the ad may have
                            // loaded or the provider may have been disposed during the wait.
                            if (!isLoaded() && !mDisposed)
                                mContext.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mInterstitial.load();
                                        // The delay grows only after a reload is actually posted,
                                        // e.g. 55000 becomes 60000 and then stays at the cap.
                                        mReloadAttemptDelay += RELOAD_ATTEMPT_DELAY_MS_INCREMENT;
                                        if (mReloadAttemptDelay > RELOAD_ATTEMPT_DELAY_MS_MAX)
                                            mReloadAttemptDelay = RELOAD_ATTEMPT_DELAY_MS_MAX;
                                    }
                                });
                        }
                    }
                });
            }
        }

        public void OnInterstitialLoaded()
        {
            // Success resets the backoff, so the next failure waits 5 seconds again; unlike the
            // failure callback, this one has no disposed check.
            mReloadAttemptDelay = RELOAD_ATTEMPT_DELAY_MS_MIN;
            Log.d("MoPub interstitial received", TAG);
            Listener listener = getListener();
            if (listener != null)
                listener.onInterstitialReceived(MoPubInterstitialProvider.this, AdType.Unknown);
        }
    }
}
