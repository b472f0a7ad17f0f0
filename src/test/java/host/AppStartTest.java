package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The start: the app runs through its Application, the game activity, the surface and the splash. */
@RunWith(HostRunner.class)
@Config(shadows = HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStartTest {
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void serve() throws IOException {
        AppHost.serve();
    }

    @AfterClass
    public static void shutDown() {
        AppHost.server.stop();
    }

    @After
    public void stop() {
        host.stop();
    }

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
