package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import norrolio.common.logger.OnLogAlarmReceiver;

/** What the remote-log tests share: the app in its host, the logger's deferred dump alarm, and time passing. */
public abstract class RemoteLogTest extends HostTestBase {
    protected void start() {
        host.start();
        host.waitForLevel(1, 10000);
    }

    /** ms until the logger's deferred dump goes off, waiting up to 7 s (the size check runs every 5 s) for one to be armed. */
    protected long awaitDeferredDump() {
        return deferredDump(7000);
    }

    /** ms until the logger's deferred dump goes off, waiting up to wait ms for one to be armed; -1 when none is. */
    protected long deferredDump(long wait) {
        long end = System.currentTimeMillis() + wait;
        do {
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
                if (OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                    return a.triggerAtTime - SystemClock.elapsedRealtime();
            host.idle(50);
        } while (System.currentTimeMillis() < end);
        return -1;
    }

    /** Lets ms pass at once on the device's clock, so the alarms that fall due go off. */
    protected void passTime(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The logs the server received, once there are n of them or 5 s passed. */
    protected List<String> awaitUploads(int n) {
        long end = System.currentTimeMillis() + 5000;
        while (AppHost.server.getUploadedLogs().size() < n && System.currentTimeMillis() < end) host.idle(50);
        return AppHost.server.getUploadedLogs();
    }

    protected static File shippableLog() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "shippableLog.txt");
    }
}
