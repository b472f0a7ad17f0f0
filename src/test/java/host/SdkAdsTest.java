package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import LorlaTro.tools.Variables;
import norrolio.common.analytics.GoogleAnalytics;
import platforms.Android.LorlaTro_2;

@RunWith(HostRunner.class)
@Config(shadows = HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class SdkAdsTest {
    private AppHost host = new AppHost();

    @BeforeClass
    public static void serve() throws IOException {
        AppHost.serve();
    }

    @AfterClass
    public static void shutDown() {
        AppHost.server.stop();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void probe() {
        AppHost.server.setData("remote_variables.json", "{\"repka\": {\"interstitial_probability@1\": 100}}");
        host.start();
        assertTrue(host.waitForLevel(2, 15000));
        host.idle(2000);
        System.out.println("PROBE1 " + Variables.global_intCloud[0] + " " + GoogleAnalytics.getPageViews());
        host.stop();
        host.game.pause().stop().destroy();
        host = new AppHost().start();
        System.out.println("PROBE2 waited " + host.waitForLevel(2, 15000));
        host.idle(1500);
        System.out.println("PROBE3 " + Variables.global_intCloud[0] + " " + GoogleAnalytics.getPageViews());
        host.tap(400, 140);
        host.waitForLevel(3, 5000);
        System.out.println("PROBE4 " + host.level() + " " + GoogleAnalytics.getPageViews());
    }
}
