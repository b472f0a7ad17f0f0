package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the app runs through its Application, the game activity, the surface and the splash. */
public class AppStartTest extends HostTestBase {
    @Test
    public void splashShowsTheConsoleInitStatus() {
        host.start();
        assertTrue(host.waitForLevel(1, 10000));
        host.idle(1500);
        String status = null;
        for (String line : host.report()) if (line.contains("groups [52]") && line.contains("text")) status = line;
        assertTrue("no init status on the splash: " + host.report(), status != null);
        assertEquals(1, host.level());
    }
}
