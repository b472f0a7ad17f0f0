// Stand-in for the MoPub SDK's interstitial (com.mopub.mobileads.MoPubInterstitial, old 2011-era API); loads nothing from a network.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * load() reports a loaded interstitial later, on the main looper, never inside the call. show()
 * uses the loaded ad up, so a new load is needed before the next show.
 */
public class MoPubInterstitial
{
    public interface MoPubInterstitialListener
    {
        void OnInterstitialLoaded();

        void OnInterstitialFailed();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;
    private final String mAdUnitId;
    private MoPubInterstitialListener mListener;
    private boolean mReady = false;
    private boolean mDestroyed = false;

    public MoPubInterstitial(Activity activity, String adUnitId)
    {
        mActivity = activity;
        mAdUnitId = adUnitId;
    }

    public void setListener(MoPubInterstitialListener listener)
    {
        mListener = listener;
    }

    public void load()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mDestroyed)
                    return;
                mReady = true;
                if (mListener != null)
                    mListener.OnInterstitialLoaded();
            }
        });
    }

    public boolean isReady()
    {
        return mReady;
    }

    public void show()
    {
        mReady = false;
    }

    public void destroy()
    {
        mDestroyed = true;
        mReady = false;
    }
}
