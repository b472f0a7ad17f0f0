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

import LorlaTro.tools.Configuration;

/** The in-game menu's music volume is stored in the "configuration" record and read back at start. */
@RunWith(HostRunner.class)
@Config(shadows = HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class GameMusicTest {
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
    public void musicVolumeIsStoredAndReadBackAtStart() throws Exception {
        GameMenuTest.play(host);
        GameMenuTest.back(host);
        assertTrue(host.tapItem("Music"));
        assertTrue(host.tapItem("Music"));
        assertTrue(host.tapItem("Music"));
        assertTrue(GameMenuTest.menu(host), GameMenuTest.menu(host).contains("[MUSIC: 50]"));
        assertEquals(50, Configuration.getMusicVolume());
        // a relaunch starts from the defaults, then the app's own load at start reads the record
        Configuration.setMusicVolume(100);
        Configuration.loadConfiguration();
        assertEquals(50, Configuration.getMusicVolume());
    }
}
