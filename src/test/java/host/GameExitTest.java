package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import dalrodex.norrolio.gameconsole.com.R;

/** Exit in the in-game menu asks yes/no; Yes ends the game through its shutdown, which starts the catalog with its first-run tour. */
public class GameExitTest extends HostTestBase {
    @Test
    public void exitAsksThenEndsTheGameInTheCatalog() throws Exception {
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
        Activity page = host.open(catalog);
        assertTrue(page.findViewById(R.id.gt_award_flipper).isShown());
    }
}
