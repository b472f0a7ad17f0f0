package norrolio.common.utils;

/**
 * A time limit that starts when it is made. A timeout of 0 (or less) sets no limit, so
 * DalrodexSdk.init(app, 0, ...) lets its sync run to the end while the caller stops waiting.
 */
public class Countdown {
    private final long mDeadlineNanos;
    private final boolean mUnlimited;

    public Countdown(long timeoutMs) {
        mUnlimited = timeoutMs <= 0;
        mDeadlineNanos = System.nanoTime() + timeoutMs * 1000000L;
    }

    public boolean expired() {
        return !mUnlimited && System.nanoTime() - mDeadlineNanos >= 0;
    }
}
