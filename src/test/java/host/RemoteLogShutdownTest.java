package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import norrolio.common.utils.Ln;

/** When the game shuts down, LorlaTro_2.shutdown defers a dump of the log, which then ships. */
public class RemoteLogShutdownTest extends RemoteLogTest {
    @Test
    public void shutdownDumpsTheDeferredLog() {
        start();
        Ln.w("last line before the exit");
        assertEquals(-1, deferredDump(0));
        host.stop();
        passTime(awaitDeferredDump());
        assertTrue(awaitUploads(1).get(0).contains("\"MS\":\"last line before the exit\""));
    }
}
