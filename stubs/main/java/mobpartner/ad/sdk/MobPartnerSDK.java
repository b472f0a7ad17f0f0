// Stand-in for the MobPartner ad SDK (mobpartner.ad.sdk.MobPartnerSDK); only keeps the campaign id.
package mobpartner.ad.sdk;

public class MobPartnerSDK
{
    private static String sCampaignId;

    public static void setmCampainID(String campaignId)
    {
        sCampaignId = campaignId;
    }
}
