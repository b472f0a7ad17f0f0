/*
 * Wraps an Android partial wake lock, which keeps the CPU running while the screen may turn off.
 * acquire and release pass straight through to it. When the static enableMonitoring flag is on,
 * acquire records the time and release logs how many milliseconds the lock was held.
 */
package norrolio.common;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import norrolio.common.utils.L;

/**
 * A PARTIAL_WAKE_LOCK. With enableMonitoring set, each acquire and release is logged with how
 * long the lock was held.
 */
public class MonitoredWakeLock {
    public static boolean enableMonitoring = false;

    private final PowerManager.WakeLock mWakeLock;
    private final String mTag;
    private long mAcquiredAt;

    public MonitoredWakeLock(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        mTag = tag;
    }

    public void setReferenceCounted(boolean value) {
        mWakeLock.setReferenceCounted(value);
    }

    public void acquire() {
        mWakeLock.acquire();
        if (enableMonitoring) {
            // elapsedRealtime counts from boot and includes deep sleep, so the logged span stays
            // right even if the device slept.
            mAcquiredAt = SystemClock.elapsedRealtime();
            L.d("WakeLock %s acquired", mTag);
        }
    }

    public void release() {
        mWakeLock.release();
        if (enableMonitoring) {
            L.d("WakeLock %s released after %dms", mTag, SystemClock.elapsedRealtime() - mAcquiredAt);
        }
    }
}
