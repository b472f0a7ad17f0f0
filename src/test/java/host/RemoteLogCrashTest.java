/*
 * Crashes an app thread after the app starts and checks that exactly one log is uploaded, naming
 * the exception's message and class.
 */
package host;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** An uncaught exception goes through the handler the app installs; the log that ships names it. */
public class RemoteLogCrashTest extends RemoteLogTest {
    @Test
    public void anUncaughtExceptionEndsInAShippedLogNamingIt() throws Exception {
        start();
        Thread t = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("thrown on an app thread");
            }
        });
        t.start();
        // join returns only once the thread has ended, after its uncaught handler has run.
        t.join();
        passTime(awaitDeferredDump());
        List<String> logs = awaitUploads(1);
        assertTrue(logs.toString(), logs.size() == 1 && logs.get(0).contains("CRASH - UNCAUGHT EXCEPTION message = thrown on an app thread")
                && logs.get(0).contains("java.lang.IllegalStateException"));
    }
}
