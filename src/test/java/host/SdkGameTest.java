/*
 * Starts the game against the test server and follows it through the console SDK. It covers the
 * splash status while init times out, the first sync with its records and next alarm, and the
 * interstitial request. It then checks the cloud variable, version, level and XP the game reads
 * back, and the user data sent up on pause. splashStatus, syncRecords and syncAlarm are static, so
 * SdkOfflineTest uses them with its own host.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import LorlaTro.tools.Defines;
import LorlaTro.tools.Indicators;
import LorlaTro.tools.Variables;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.utils.FilePref;
import platforms.Android.LorlaTro_2;

/** The console SDK as the game joins it: start, init and sync, account, ads, pause. */
public class SdkGameTest extends HostTestBase {
    static String splashStatus(AppHost host) {
        // Returns the first report line for group 52 that holds a text, cut from text onwards,
        // such as text "OFFLINE"; null when no line matches.
        for (String line : host.report()) if (line.contains("groups [52]") && line.contains("text")) return line.substring(line.indexOf("text"));
        return null;
    }

    static FilePref syncRecords() {
        return new FilePref(RuntimeEnvironment.getApplication(), "norrolio.SyncIntentService.prefs");
    }

    /** The alarm set for SyncIntentService (the remote logger sets alarms of its own). */
    static ShadowAlarmManager.ScheduledAlarm syncAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SyncIntentService.class.getName())) return a;
        }
        return null;
    }

    @Test
    public void initSyncsAndTheGameUsesWhatCameDown() throws Exception {
        AppHost.server.setData("catalogs/480/800", null);
        host.start();
        assertTrue(host.waitForLevel(1, 10000));
        host.idle(1500);
        // the game passes timeout 0: init reports TIMEOUT while the sync goes on
        assertEquals("text \"OFFLINE\"", splashStatus(host));
        assertTrue(host.waitFor(() -> SdkPublicTest.pages().contains("Sync/Preroll/Success/conn=WIFI"), 20000));
        assertTrue(syncRecords().getLong("timestamp:Catalog", 0) > 0);
        assertEquals(0, syncRecords().getInt("failure:Catalog", -1));
        ShadowAlarmManager.ScheduledAlarm alarm = syncAlarm();
        assertEquals(Intent.ACTION_SYNC, shadowOf(alarm.operation).getSavedIntent().getAction());
        // The next sync is set at least 50 s ahead, measured against the wall clock.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() >= 50000);
        // the interstitial was set up after init
        assertTrue(SdkPublicTest.pages().toString(), host.waitFor(() -> SdkPublicTest.pages().toString().contains("ad:Interstitial/event:Request"), 20000));

        // account: cloud variable (remote 25%), version from the synced catalog, level and XP
        Variables.loadCloudVariables();
        // Cloud values come into the engine in fixed point: the remote 25 reads as 25 ×
        // Defines.PRECISION.
        assertEquals(25 * Defines.PRECISION, Variables.global_intCloud[0]);
        LorlaTro_2.resyncVersionInfo(DalrodexSdk.getAccountService());
        // With the synced catalog both indicators read 0; SdkOfflineTest's bootstrap catalog makes
        // isLatestVersion read PRECISION instead.
        assertEquals(0, Indicators.isLatestVersion());
        assertEquals(0, Indicators.shouldUpdate());
        // Level 1 and 100 XP come back scaled by PRECISION as well.
        assertEquals(Defines.PRECISION, LorlaTro_2.Instance.dalrodexUserLevel());
        assertEquals(100 * Defines.PRECISION, LorlaTro_2.Instance.dalrodexUserXp());
        Hashtable<String, Integer> vars = new Hashtable<>();
        vars.put("interstitial_probability", Defines.PRECISION * 60);
        // updateCloudVariables takes scaled values and the account holds them unscaled: 60 ×
        // PRECISION is read back as 60.
        LorlaTro_2.Instance.updateCloudVariables(vars);
        assertEquals(60f, DalrodexSdk.getAccountService().getCloudVariable("interstitial_probability"), 0f);

        // pausing sends the user's data up
        host.game.pause();
        host.idle(1500);
        host.game.resume();
        assertTrue(host.waitFor(() -> SdkPublicTest.pages().contains("Sync/Suspend/Success/conn=WIFI"), 20000));
        // Takes the first user id the server knows; the user data sent on suspend is expected
        // under it.
        String id = AppHost.server.getServerUserIds().values().iterator().next();
        assertTrue(AppHost.server.getUserData(id).contains("\"interstitial_probability\":60"));
    }
}
