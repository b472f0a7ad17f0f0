package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** Exit in the in-game menu asks yes/no; Yes ends the game through its shutdown, which starts the catalog. */
public class GameExitTest extends HostTestBase {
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
