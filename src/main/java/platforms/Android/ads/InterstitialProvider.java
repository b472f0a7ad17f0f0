/*
 * Base for full-screen interstitial ads. Subclasses implement loading, showing, readiness and
 * disposal. show calls specificShow only when isLoaded is true, then immediately calls load to
 * prepare the next ad. A listener stored under the instance monitor receives receive, failure and
 * click events.
 */
package platforms.Android.ads;

import LorlaTro.tools.Log;

import android.app.Activity;

public abstract class InterstitialProvider
{
    protected final Activity mContext;
    protected static final String TAG = "Interstitial";
    
    private String mProviderName;
    
    public InterstitialProvider(Activity context, String providerName)
    {
        mContext = context;
        mProviderName = providerName;
    }
    
    public String getProviderName()
    {
        return mProviderName;
    }

    public abstract boolean isLoaded();

    protected abstract void load();

    protected abstract void specificShow();

    public abstract void dispose();
    
    protected abstract String getUnitId();

    public void show()
    {
        // When nothing is loaded, the call only logs and triggers no load.
        if (isLoaded())
        {
            specificShow();
            Log.d("Interstitial was shown", "Interstitial");
            load();
        }
        else
            Log.d("Interstitial is not ready yet!", "Interstitial");
    }

    public static enum AdType {Unknown, House, Paid}

    public static interface Listener
    {
        void onInterstitialReceived(InterstitialProvider provider, AdType receivedAdType);
        void onInterstitialReceiveFailed(InterstitialProvider provider);
        void onInterstitialClicked(InterstitialProvider provider);
    }

    private Listener mListener;

    public synchronized void setListener(Listener listener)
    {
        mListener = listener;
    }
    
    /**
     * Final and synchronized so subclass callbacks on any thread read the current listener.
     */
    protected final synchronized Listener getListener()
    {
        return mListener;
    }
}
