/*
 * Runs the game with a sync that fails and checks the fallback path. Init reports OFFLINE, the
 * catalog sync counts one failure and records no timestamp, and a retry alarm carrying a sync id
 * is set within three minutes. The account still works from bootstrap data. It then writes a
 * foreign object into an external FilePref file and checks that FilePref does not read it. It sets
 * up its own AppHost and runner configuration rather than extending HostTestBase, and stops the
 * host after the test.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import LorlaTro.tools.Defines;
import LorlaTro.tools.Indicators;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.utils.FilePref;
import norrolio.publicsdk.DalrodexPublicActions;
import platforms.Android.LorlaTro_2;

/** The console's server is down: the sync fails, is recorded, a retry is set, the game runs on its bootstrap data. */
@RunWith(HostRunner.class)
@Config(shadows = HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class SdkOfflineTest {
    private final AppHost host = new AppHost();

    /**
     * Runs even when an assertion fails, so the host is always stopped.
     */
    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aFailedSyncIsRecordedAndRetriedWhileTheGameRunsOnBootstrapData() throws Exception {
        host.start();
        assertTrue(host.waitForLevel(1, 10000));
        host.idle(1500);
        assertEquals("text \"OFFLINE\"", SdkGameTest.splashStatus(host));
        assertTrue(SdkPublicTest.pages().toString(), host.waitFor(() -> SdkPublicTest.pages().contains("Sync/Preroll/Failure/conn=WIFI"), 20000));
        assertEquals(1, SdkGameTest.syncRecords().getInt("failure:Catalog", 0));
        assertEquals(0, SdkGameTest.syncRecords().getLong("timestamp:Catalog", 0));
        ShadowAlarmManager.ScheduledAlarm retry = SdkGameTest.syncAlarm();
        long in = retry.getTriggerAtMs() - System.currentTimeMillis();
        // (60 × 2 + 60) × 1000 = 180000 ms: the retry must fall due within three minutes and not
        // be already past.
        assertTrue("retry in " + in, in > 0 && in <= (60 * 2 + 60) * 1000);
        assertTrue(shadowOf(retry.operation).getSavedIntent().getIntExtra(SyncIntentService.SYNC_ID, -1) != -1);

        // bootstrap data: catalog 1.0.0 is the running version, its missions grant XP
        LorlaTro_2.resyncVersionInfo(DalrodexSdk.getAccountService());
        // The bootstrap catalog's version matches the running one, so isLatestVersion reads
        // PRECISION, the fixed-point one.
        assertEquals(Defines.PRECISION, Indicators.isLatestVersion());
        DalrodexPublicActions.unlockBadge("level_1_complete");
        // The mission behind the badge grants XP with no server; the account reads 150 right
        // after.
        assertEquals(150, DalrodexSdk.getAccountService().getPlayerXp());
        // external FilePrefs lie in shared storage, which other apps can write: a file holding a type that FilePref never stores is not read
        HashMap<String, Object> foreign = new HashMap<String, Object>();
        // A Date is a type FilePref never stores, so its presence marks the file as foreign.
        foreign.put("saved", new Date(0));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(new File(Environment.getExternalStorageDirectory(), DalrodexSdk.EXTERNAL_DIRECTORY), "Foreign.fpref")))) {
            out.writeObject(foreign);
        }
        // The true argument opens the external FilePref named Foreign, the file just written, and
        // its one key is reported absent.
        assertFalse(new FilePref(RuntimeEnvironment.getApplication(), "Foreign", true).contains("saved"));
    }
}
