package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;


/** Exit in the in-game menu asks yes/no; Yes ends the game through its shutdown, which starts the catalog. */
@RunWith(HostRunner.class)
@Config(shadows = HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class GameExitTest {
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
    public void exitAsksThenEndsTheGameInTheCatalog() {
        GameMenuTest.play(host);
        GameMenuTest.back(host);
        assertTrue(host.tapItem("Exit"));
        assertTrue(GameMenuTest.menu(host), GameMenuTest.menu(host).contains("[YES] [NO]"));
        assertTrue(host.tapItem("No"));
        host.idle(300);
        assertEquals(3, host.level());
        assertTrue(host.tapItem("Exit"));
        assertTrue(host.tapItem("Yes"));
        host.idle(1500);
        Intent catalog = host.started.get(host.started.size() - 1);
        assertTrue(catalog.toString(), String.valueOf(catalog.getExtras()).contains("launchEvent_exitGame"));
    }
}
