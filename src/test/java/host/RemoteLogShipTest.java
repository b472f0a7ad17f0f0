/*
 * Writes fifteen lines to pass the size threshold and lets the armed dump fall due. It then checks
 * that one upload carries each line as a JSON record with its level and timestamp, and that the
 * shippable log file is gone afterwards.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import norrolio.common.utils.Ln;

/** Log lines past the size threshold are dumped, zipped and posted; the server's {"d":true} clears them. */
public class RemoteLogShipTest extends RemoteLogTest {
    @Test
    public void linesPastTheSizeThresholdReachTheServer() {
        start();
        for (int i = 0; i < 15; i++) Ln.w("game line %d", i);
        long in = awaitDeferredDump();
        // The dump is armed about 10 s out, give or take 1 s.
        assertEquals(10000, in, 1000);
        passTime(in);
        List<String> logs = awaitUploads(1);
        assertEquals(1, logs.size());
        for (int i = 0; i < 15; i++) assertTrue(logs.get(0), logs.get(0).contains("{\"MS\":\"game line " + i + "\",\"LL\":\"WARN\",\"TS\":"));
        host.idle(300);
        assertFalse(shippableLog().exists());
    }
}
