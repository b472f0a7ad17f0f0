package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import LorlaTro.tools.Configuration;

/** The in-game menu's music volume is stored in the "configuration" record and read back at start. */
public class GameMusicTest extends HostTestBase {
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
