/*
 * Drives the remote log through a refused upload, a stopped server and a recovered one, using
 * RemoteLogTest's alarm helpers. After each failure it checks that the shippable log file
 * survives, and that the deferred dump's delay goes from about 10 s to about 100 s.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import norrolio.common.utils.Ln;

/** A reply other than {"d":true}, or no server, keeps the log and retries it later, backing off x10 each time. */
public class RemoteLogRetryTest extends RemoteLogTest {
    @Test
    public void aBadReplyOrAStoppedServerKeepsTheLogForARetry() throws Exception {
        AppHost.server.setLogReply("{\"d\":false}");
        start();
        for (int i = 0; i < 15; i++) Ln.w("kept line %d", i);
        passTime(awaitDeferredDump());
        assertEquals(1, awaitUploads(1).size());
        // After the refused reply the next dump is again about 10 s away, within 1 s.
        assertEquals(10000, awaitDeferredDump(), 1000);
        assertTrue(shippableLog().exists());

        AppHost.server.stop();
        passTime(10000);
        assertEquals(100000, awaitDeferredDump(), 1000);
        assertTrue(shippableLog().exists());

        AppHost.server.start();
        // With the server back and its reply reset, the dump due 100 s later ships the kept lines,
        // the last one included.
        AppHost.server.setLogReply(null);
        passTime(100000);
        assertTrue(awaitUploads(2).get(1).contains("\"MS\":\"kept line 14\""));
        host.idle(300);
        assertFalse(shippableLog().exists());
    }
}
