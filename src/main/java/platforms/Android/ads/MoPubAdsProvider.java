/*
 * Shows a MoPub banner inside the given container; the constructor creates, sizes and attaches the
 * view and starts its first load. Load, failure and click callbacks from MoPubView are forwarded
 * to the base listener. On load, the view is resized to a fixed 320x50 box scaled by density, and
 * autorefresh is switched off if the view is not visible. Requesting an ad means only re-enabling
 * autorefresh, so abortAdRequest is empty and isReady always allows showing.
 */
package platforms.Android.ads;

import LorlaTro.tools.Log;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;

import norrolio.common.utils.AndroidUtils;

public class MoPubAdsProvider extends
        AndroidViewAdsProvider<MoPubView>
{
    private static final String PUB_ID = "YOUR_MOPUB_AD_UNIT_ID";

    private static final int AD_WIDTH = 320;
    private static final int AD_HEIGHT = 50;

    private MyMoPubView mMoPubView;
    /**
     * Display density, read once in the constructor so the fixed ad size can be converted to
     * pixels on every load.
     */
    private final float density;

    public MoPubAdsProvider(Activity context, ViewGroup viewContainer)
    {
        super(context, viewContainer, "MoPub");
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        density = display.density;
        mMoPubView = new MyMoPubView(context);
        mMoPubView.setAdUnitId(PUB_ID);
        mMoPubView.loadAd();

        // These WRAP_CONTENT params with zero margins apply only until the first ad loads and
        // replaces them.
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParam.bottomMargin = 0;
        layoutParam.topMargin = 0;
        layoutParam.leftMargin = 0;
        layoutParam.rightMargin = 0;

        mMoPubView.setLayoutParams(layoutParam);

        mMoPubView.setPadding(0, 0, 0, 0);

        // The view is attached only if the container is still reachable; otherwise it stays
        // detached.
        ViewGroup container = viewContainerRef.get();
        if (container != null)
            container.addView(mMoPubView);

        mMoPubView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener()
        {
            @Override
            public void OnAdLoaded(MoPubView view)
            {
                // A reported width or height of 0 is logged as the fixed 320 or 50, so a 0x0
                // report logs 320x50 alongside the raw values.
                Log.d("MoPub ad received: "
                    +(mMoPubView.getAdWidth() == 0 ? AD_WIDTH : mMoPubView.getAdWidth())
                    + "x" 
                    + (mMoPubView.getAdHeight() == 0 ? AD_HEIGHT : mMoPubView.getAdHeight())
                    + " MoPub ad real received dimensions:: "
                    +mMoPubView.getAdWidth()+"x"+mMoPubView.getAdHeight(), "Ads");

                // resize the view to the fixed ad size in pixels
                inMainLooper(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Converts the fixed size to pixels, e.g. density 2.0 gives 640x100 and
                        // 1.5 gives 480x75; the casts truncate any fraction.
                        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                                (int) (AD_WIDTH * density),
                                (int) (AD_HEIGHT * density));
                        mMoPubView.setLayoutParams(layoutParam);
              
                        // A load that lands while the view is hidden stops further autorefresh
                        // until sendAdRequest turns it back on from show.
                        if (mMoPubView.getVisibility() != View.VISIBLE)
                            mMoPubView.setAutorefreshEnabled(false);
                    }
                });
                Listener listener = getListener();
                if (listener != null)
                    listener.onAdReceived(MoPubAdsProvider.this, AdType.Unknown);
            }
        });
        mMoPubView.setOnAdFailedListener(new MoPubView.OnAdFailedListener()
        {
            @Override
            public void OnAdFailed(MoPubView view)
            {
                Log.d("MoPub ad receive failed", "Ads");
                Listener listener = getListener();
                if (listener != null)
                    listener.onAdReceiveFailed(MoPubAdsProvider.this);
            }
        });
        mMoPubView.setOnAdClickedListener(new MoPubView.OnAdClickedListener()
        {
            @Override
            public void OnAdClicked(MoPubView view)
            {
                Log.d("MoPub ad clicked", "Ads");
                Listener listener = getListener();
                if (listener != null)
                    listener.onAdClicked(MoPubAdsProvider.this);
            }
        });
    }

    @Override
    protected void destroyAdView(MoPubView adView)
    {
        adView.destroy();
    }

    @Override
    protected MoPubView getAdView()
    {
        return mMoPubView;
    }

    @Override
    protected boolean isReady()
    {
        return true; // we show MoPub ad even if it's not yet ready
    }

    @Override
    protected void sendAdRequest()
    {
        inMainLooper(new Runnable()
        {
            @Override
            public void run()
            {
                // Turning autorefresh back on is this provider's only request mechanism; the check
                // skips the setter when it is already enabled.
                if (!mMoPubView.getAutorefreshEnabled())
                    mMoPubView.setAutorefreshEnabled(true);
            }
        });
    }

    /**
     * Left empty because this provider has no separate request to cancel; refreshing is controlled
     * through autorefresh.
     */
    @Override
    protected void abortAdRequest()
    {
    }
    
    /**
     * Subclass that fixes web view transparency on its inner ad view. It also replaces window
     * visibility handling with a no-op, so window changes do not reach MoPubView.
     */
    private static final class MyMoPubView extends MoPubView
    {
        public MyMoPubView(Context context)
        {
            super(context);
            AndroidUtils.fixWebViewTransparency(mAdView);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility)
        {
        } // ignore window visibility changes
    }

    @Override
    protected String getUnitId()
    {
        // Returns the same constant that the constructor passes to setAdUnitId.
        return PUB_ID;
    }
}
