// Stand-in for the MoPub SDK's banner view (com.mopub.mobileads.MoPubView, old 2011-era API); loads nothing from a network.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A banner view holding an empty web view. loadAd() reports a loaded 320x50 ad later, on the main
 * looper, never inside the call; a destroyed view reports nothing.
 */
public class MoPubView extends FrameLayout
{
    public interface OnAdLoadedListener
    {
        void OnAdLoaded(MoPubView view);
    }

    public interface OnAdFailedListener
    {
        void OnAdFailed(MoPubView view);
    }

    public interface OnAdClickedListener
    {
        void OnAdClicked(MoPubView view);
    }

    protected WebView mAdView;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private boolean mAutorefreshEnabled = true;
    private boolean mDestroyed = false;
    private int mAdWidth = 0;
    private int mAdHeight = 0;
    private OnAdLoadedListener mOnAdLoadedListener;
    private OnAdFailedListener mOnAdFailedListener;
    private OnAdClickedListener mOnAdClickedListener;

    public MoPubView(Context context)
    {
        super(context);
        mAdView = new WebView(context);
        addView(mAdView);
    }

    public void setAdUnitId(String adUnitId)
    {
        mAdUnitId = adUnitId;
    }

    public void loadAd()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mDestroyed)
                    return;
                // This stub always reports a loaded ad of a fixed 320x50 size and makes no
                // request. The MoPub SDK fetches an ad over the network and can report a failure
                // through `OnAdFailed`, which this stub never calls.
                mAdWidth = 320;
                mAdHeight = 50;
                if (mOnAdLoadedListener != null)
                    mOnAdLoadedListener.OnAdLoaded(MoPubView.this);
            }
        });
    }

    public int getAdWidth()
    {
        return mAdWidth;
    }

    public int getAdHeight()
    {
        return mAdHeight;
    }

    public boolean getAutorefreshEnabled()
    {
        return mAutorefreshEnabled;
    }

    public void setAutorefreshEnabled(boolean enabled)
    {
        mAutorefreshEnabled = enabled;
    }

    public void destroy()
    {
        mDestroyed = true;
        removeView(mAdView);
        mAdView.destroy();
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener)
    {
        mOnAdLoadedListener = listener;
    }

    public void setOnAdFailedListener(OnAdFailedListener listener)
    {
        mOnAdFailedListener = listener;
    }

    public void setOnAdClickedListener(OnAdClickedListener listener)
    {
        mOnAdClickedListener = listener;
    }
}
