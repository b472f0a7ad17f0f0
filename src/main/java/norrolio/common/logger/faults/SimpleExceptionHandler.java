/*
 * Handles uncaught exceptions by logging the crash, forcing the remote logger to flush and dump
 * its deferred logs, and notifying the SDK lifecycle listener. It then kills the process.
 * mCrashing makes only the first call report. Every call, including one whose reporting itself
 * throws, reaches the finally block that ends the process.
 */
package norrolio.common.logger.faults;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import norrolio.common.DalrodexSdk;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;

public class SimpleExceptionHandler implements Thread.UncaughtExceptionHandler {
    private RemoteLogger mRemoteLogger;
    private final Ln.Print mPrint;
    /**
     * Set on first entry, so any later call skips reporting and goes straight to termination.
     */
    private boolean mCrashing;

    @Inject
    public SimpleExceptionHandler(Context context, Ln.Print print) {
        mRemoteLogger = RemoteLogger.getInstance();
        mPrint = print;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            if (!mCrashing) {
                mCrashing = true;
                printAssert(ex);
                // Deferred dumping is reset and enabled, then a flush and dump are forced right
                // away, because the finally block ends the process straight after.
                mRemoteLogger.resetDumpDeferredDelay();
                mRemoteLogger.enableDeferredDump();
                mRemoteLogger.forceFlush();
                mRemoteLogger.dumpDeferred();

                DalrodexSdk.LifecycleListener lifecycleListener = DalrodexSdk.getLifecycleListener();
                if (lifecycleListener != null)
                    lifecycleListener.onCrash();
            }
        } catch (Throwable t) {
            try {
                Ln.e(t, "Unexpected error in MyExceptionHandler!");
            } catch (Throwable t2) {
            }
        } finally {
            Process.killProcess(Process.myPid());
            // Follows killProcess in case that call returns.
            System.exit(0);
        }
    }

    /**
     * Writes the throwable twice: to Logcat under tag "CRASH", and as one assert-level line with
     * message and full stack trace through the injected printer.
     */
    private void printAssert(Throwable ex) {
        Log.e("CRASH", "UNHANDLED EXCEPTION", ex);

        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        String msg = AndroidUtils.usFormat("CRASH - UNCAUGHT EXCEPTION message = %s, stacktrace = %s", ex.getMessage(), stacktrace);
        mPrint.println(Log.ASSERT, msg);
    }
}
