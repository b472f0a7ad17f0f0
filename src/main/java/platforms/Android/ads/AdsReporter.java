/*
 * Reports banner ad events from an ads provider as analytics page view paths. Each callback maps
 * to one or two events. sendAnalytics builds the path from the provider, the connection type and,
 * when the game canvas exists, the current room.
 */
package platforms.Android.ads;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.Defines;
import LorlaTro.tools.Indicators;

import android.content.Context;

import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.AndroidUtils;

/**
 * Turns banner events into analytics page views; the banner twin of InterstitialReporter.
 */
public class AdsReporter implements AdsProvider.Listener
{
    /**
     * Used only to read the connection type.
     */
    private Context mContext;

    public AdsReporter(Context context)
    {
        mContext = context;
    }

    @Override
    public void onAdReceived(AdsProvider provider, AdsProvider.AdType receivedAdType)
    {
        // A received ad counts as both a request and an impression, while a failure counts only as
        // a request. Requests therefore equal received plus failed ads.
        sendAnalytics(provider, "Request", null);
        sendAnalytics(provider, "Impression", receivedAdType.toString());
    }

    @Override
    public void onAdReceiveFailed(AdsProvider provider)
    {
        sendAnalytics(provider, "Request", null);
    }

    @Override
    public void onAdClicked(AdsProvider provider)
    {
        sendAnalytics(provider, "Click", null);
    }

    @Override
    public void onAdShown(AdsProvider provider)
    {
        sendAnalytics(provider, "Show", null);
    }

    /**
     * Builds "ad:Banner/event:…[/impression_type:…]/sdk:…/unitid:…/conn:…/room:…". The room is
     * left out before the game canvas exists, since these callbacks run on the UI thread.
     */
    private void sendAnalytics(AdsProvider provider, String event, String imprType)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ad:Banner");
        builder.append("/event:").append(event);
        // Only onAdReceived passes an impression type, which is the received ad type as a string.
        if (imprType != null)
            builder.append("/impression_type:").append(imprType);
        builder.append("/sdk:").append(provider.getProviderName());
        builder.append("/unitid:").append(provider.getUnitId());
        builder.append("/conn:").append(AndroidUtils.getConnectionType(mContext).toString());
        // The static canvas is null until the game creates it.
        BasicCanvas canvas = BasicCanvas.Canvas;
        if (canvas != null)
            builder.append("/room:").append(Defines.unPrecise(Indicators.getCurrentRoomNumber(canvas)));
        GoogleAnalytics.reportGameAnalyticsPageView(builder.toString());
    }
}
