/*
 * Implements show, hide and destroy for providers whose ad is a single Android View inside the
 * container, each run on the main thread via inMainLooper. Subclasses supply the view, a readiness
 * check, request and abort hooks, and view teardown. show requests an ad and reveals the view,
 * hide cancels the pending refresh and request and sets the view to GONE, and destroy removes the
 * view from the container and tears it down.
 */
package platforms.Android.ads;

import LorlaTro.tools.Log;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Base provider for simple android banner ads */
public abstract class AndroidViewAdsProvider<T extends View> extends AdsProvider
{
    /**
     * Starts true; show sets it and hide clears it, for subclasses to consult.
     */
    protected boolean visible = true;
    
    public AndroidViewAdsProvider(Activity context, ViewGroup viewContainer, String adProvider)
    {
        super(context, viewContainer, adProvider);
    }
    
    protected abstract T getAdView();
    
    protected abstract boolean isReady();
    
    @Override
    public void show()
    {
        inMainLooper(new Runnable()
        {
            @Override
            public void run()
            {
                // The request is sent even when there is no ad view. visible is set before
                // readiness is checked, so a view that is not ready stays as it was but is still
                // marked visible.
                sendAdRequest();
                visible = true;

                T adView = getAdView();

                if (adView != null)
                {
                    Log.d("Showing ad view", "Ads");
                    // onAdShown fires only when the view is ready and has actually been made
                    // visible.
                    if (isReady())
                    {
                        adView.setVisibility(View.VISIBLE);
                        Listener listener = getListener();
                        if (listener != null)
                            listener.onAdShown(AndroidViewAdsProvider.this);
                    }
                }
                else
                    Log.d("No ad view - nothing to show", "Ads");
            }
        });
    }

    @Override
    public void hide()
    {
        inMainLooper(new Runnable()
        {
            @Override
            public void run()
            {
                // Cancels the pending refresh before aborting the request, so the timer cannot
                // issue a new request after hide.
                abortScheduledRefresh();
                abortAdRequest();
                visible = false;

                T adView = getAdView();

                if (adView != null)
                {
                    Log.d("Hiding ad view", "Ads");
                    adView.setVisibility(View.GONE);
                }
                else
                    Log.d("No ad view - nothing to hide", "Ads");
            }
        });
    }

    protected abstract void destroyAdView(T adView);

    @Override
    public void destroy()
    {
        inMainLooper(new Runnable()
        {
            @Override
            public void run()
            {
                abortScheduledRefresh();
                T adView = getAdView();

                if (adView != null)
                {
                    // If the container has been collected, the view is not removed but is still
                    // aborted and destroyed.
                    ViewGroup container = viewContainerRef.get();
                    if (container != null)
                        container.removeView(adView);
                    abortAdRequest();
                    destroyAdView(adView);
                }
            }
        });
    }
}
