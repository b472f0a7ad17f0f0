package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import LorlaTro.AbstractCanvas;
import LorlaTro.tools.Variables;
import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import platforms.Android.LorlaTro_2;

/** Ads: the interstitial between levels at the cloud probability, banners on level change and the reporters' page views. */
public class SdkAdsTest extends HostTestBase {
    private static final String UNIT = "/sdk:MoPub/unitid:YOUR_MOPUB_AD_UNIT_ID/conn:WIFI/room:";

    @Test
    public void interstitialBetweenLevelsAtProbability100AndBannerHiddenOnLevelChange() throws Exception {
        AppHost.server.setData("remote_variables.json", "{\"repka\": {\"interstitial_probability@1\": 100}}");
        host.start();
        assertTrue(host.waitForLevel(2, 15000));
        host.idle(1500);
        // Init (timeout 0) ends before the first sync: the engine keeps its default until the next launch's init.
        assertEquals(144000, Variables.global_intCloud[0]);
        assertEquals(100f, DalrodexSdk.getAccountService().getCloudVariable("interstitial_probability@1"), 0f);
        Variables.loadCloudVariables();
        assertEquals(288000, Variables.global_intCloud[0]);

        host.game.get().reshowBanner();
        host.idle(300);
        assertTrue(host.game.get().isBannerShown());
        List<String> views = views();
        assertEquals(views.toString(), 1, count(views, "Game:ad:Banner/event:Impression/impression_type:Unknown" + UNIT + "0"));
        assertEquals(views.toString(), 1, count(views, "Game:ad:Banner/event:Show" + UNIT + "0"));
        assertEquals(views.toString(), 1, count(views, "Game:ad:Interstitial/event:Impression/impression_type:Unknown" + UNIT));

        // Nothing in this build gives lives (myLives stays 0), so the loading room's controller builds its status bar and
        // never draws; with a life the draw runs.
        AbstractCanvas.myLives = 1;
        host.tap(400, 140);
        assertTrue(host.waitForLevel(3, 5000));
        host.idle(500);
        assertFalse(host.game.get().isBannerShown());
        views = views();
        // Shown from the loading room, then loaded again: a second Request/Impression pair.
        assertEquals(views.toString(), 1, count(views, "/custom/Ad/Interstitial"));
        assertEquals(views.toString(), 2, count(views, "Game:ad:Interstitial/event:Request" + UNIT));
        assertEquals(views.toString(), 2, count(views, "Game:ad:Interstitial/event:Impression/impression_type:Unknown" + UNIT));
        assertTrue(LorlaTro_2.Instance.isInterstitialsLoaded());
    }

    private static List<String> views() {
        List<String> views = new ArrayList<>();
        for (GoogleAnalytics.PageView v : GoogleAnalytics.getPageViews()) views.add(v.toString());
        return views;
    }

    private static int count(List<String> views, String part) {
        int n = 0;
        for (String v : views) if (v.contains(part)) n++;
        return n;
    }
}
