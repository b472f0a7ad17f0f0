package norrolio.common.logger;

import android.app.IntentService;
import android.content.Intent;

import norrolio.common.MonitoredWakeLock;
import norrolio.common.utils.L;

public class LoggingService extends IntentService
{
    private static final String WORKER_THREAD_NAME = "LoggingServiceWorkerThread";
    public static final String WAKELOCK_NAME = "norrolio.common.logger.LoggingService.WakeLock";
    public static final String LOG_FILE_NAME_BUNDLED_EXTRA_KEY = "shippable.log.filename";

    private MonitoredWakeLock mWakeLock = null;

    public LoggingService()
    {
        super(WORKER_THREAD_NAME);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // The lock is acquired before the intent is queued to the worker thread, so the device
        // stays awake until the finally block in onHandleIntent releases it. It is reference
        // counted, so each queued intent holds it until its own release.
        if (mWakeLock == null)
        {
            mWakeLock = new MonitoredWakeLock(this, WAKELOCK_NAME);
            mWakeLock.setReferenceCounted(true);
        }
        mWakeLock.acquire();

        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            L.d("LoggingService - Starting.");
            RemoteLogger.getInstance().upload();
        }
        finally
        {
            // This runs even when upload() throws, so a failed upload never leaves the device held
            // awake.
            mWakeLock.release();
        }
    }
}
