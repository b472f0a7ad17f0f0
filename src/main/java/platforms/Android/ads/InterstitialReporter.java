/*
 * Turns interstitial listener events into analytics page views. Each event builds a
 * slash-separated path of key:value segments naming the event, provider, unit id, connection type
 * and current room, and reports it. A received ad produces two reports, a Request followed by an
 * Impression carrying the ad type. A failure produces only a Request, so Request counts both
 * outcomes.
 */
package platforms.Android.ads;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.Defines;
import LorlaTro.tools.Indicators;

import android.content.Context;

import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.AndroidUtils;

public class InterstitialReporter implements InterstitialProvider.Listener
{
    private Context mContext;
    
    public InterstitialReporter(Context context)
    {
        mContext = context;
    }
    
    @Override
    public void onInterstitialReceived(InterstitialProvider provider, InterstitialProvider.AdType receivedAdType)
    {
        sendAnalytics(provider, "Request");
        sendAnalytics(provider, "Impression", receivedAdType.toString());
    }

    @Override
    public void onInterstitialReceiveFailed(InterstitialProvider provider)
    {
        sendAnalytics(provider, "Request");
    }

    @Override
    public void onInterstitialClicked(InterstitialProvider provider)
    {
        sendAnalytics(provider, "Click");
    }
    
    private void sendAnalytics(InterstitialProvider provider, String event)
    {
        sendAnalytics(provider, event, null);
    }
    
    /**
     * A null imprType leaves out the impression_type segment. For example, a click from a provider
     * named MoPub yields ad:Interstitial/event:Click/sdk:MoPub/unitid: followed by the unit id,
     * then the conn and room segments.
     */
    private void sendAnalytics(InterstitialProvider provider, String event, String imprType)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("ad:Interstitial");
        builder.append("/event:").append(event);
        if (imprType != null)
            builder.append("/impression_type:").append(imprType);
        builder.append("/sdk:").append(provider.getProviderName());
        builder.append("/unitid:").append(provider.getUnitId());
        builder.append("/conn:").append(AndroidUtils.getConnectionType(mContext).toString());
        builder.append("/room:").append(Defines.unPrecise(Indicators.getCurrentRoomNumber(BasicCanvas.Canvas)));
        GoogleAnalytics.reportGameAnalyticsPageView(builder.toString());
    }
}
