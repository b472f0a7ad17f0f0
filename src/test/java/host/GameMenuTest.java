package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.Configuration;
import LorlaTro.tools.Variables;

/** The in-game menu on BACK: its items, the music volume kept in the "configuration" record, and Exit. */
@RunWith(HostRunner.class)
@Config(shadows = HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class GameMenuTest {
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

    private void play() {
        host.start();
        assertTrue(host.waitForLevel(2, 15000));
        host.idle(300);
        host.tap(400, 140);
        GameLevelsTest.reach(host, 3);
    }

    private String menu() {
        for (String l : host.report()) if (l.startsWith("screen BasicMenu [")) return l;
        return null;
    }

    private void back() {
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.report().toString(), menu() != null);
    }

    @Test
    public void itemsResumeSkipRestartAndGoToTheMainMenu() {
        play();
        back();
        assertEquals("screen BasicMenu [RESUME] [MUSIC: 100] [RESTART] [MAIN MENU] [EXIT] [Skip]", menu());
        String flier = GameLevelsTest.sprite(host, "type 34 ");
        assertTrue(host.tapItem("Resume"));
        assertEquals(null, menu());
        host.idle(300);
        assertFalse("the game runs again", flier.equals(GameLevelsTest.sprite(host, "type 34 ")));

        back();
        assertTrue(host.tapItem("Skip"));
        GameLevelsTest.reach(host, 4);
        assertTrue(GameLevelsTest.waitFor(host, "type 39 ", 2500));
        host.idle(3000);
        assertTrue(Variables.global_intVolatile[1] >= 2880 && Variables.global_intVolatile[0] < 780000);
        back();
        assertTrue(host.tapItem("Restart"));
        GameLevelsTest.reach(host, 4);
        // the globals come back as they were when the level was entered
        assertTrue(Variables.global_intVolatile[1] <= 2880 && Variables.global_intVolatile[0] > 820000);

        back();
        assertTrue(host.tapItem("Main menu"));
        GameLevelsTest.reach(host, 2);
    }

    @Test
    public void musicVolumeIsStoredAndReadBackAtStart() throws Exception {
        play();
        back();
        assertTrue(host.tapItem("Music"));
        assertTrue(host.tapItem("Music"));
        assertTrue(host.tapItem("Music"));
        assertTrue(menu(), menu().contains("[MUSIC: 50]"));
        assertEquals(50, Configuration.getMusicVolume());
        // a relaunch starts from the defaults, then the app's own load at start reads the record
        Configuration.setMusicVolume(100);
        Configuration.loadConfiguration();
        assertEquals(50, Configuration.getMusicVolume());
    }

    @Test
    public void exitAsksThenEndsTheGameInTheCatalog() {
        play();
        back();
        assertTrue(host.tapItem("Exit"));
        assertTrue(menu(), menu().contains("[YES] [NO]"));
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
